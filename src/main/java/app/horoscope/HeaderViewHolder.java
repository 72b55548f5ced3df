/*
 * Holds a list header row and looks up its date text view once, so each bind only sets the text.
 */
package app.horoscope;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvizo.discovery.aries.R;

class HeaderViewHolder extends RecyclerView.ViewHolder {
    public TextView dateView;

    HeaderViewHolder(View itemView) {
        super(itemView);
        dateView = itemView.findViewById(R.id.dateHoroscope);
    }
}
