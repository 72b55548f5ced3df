/*
 * Holds a footer row's view; nothing is bound to it afterwards.
 */
package app.horoscope;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class FooterViewHolder extends RecyclerView.ViewHolder {

    FooterViewHolder(View itemView) {
        super(itemView);
    }

}
