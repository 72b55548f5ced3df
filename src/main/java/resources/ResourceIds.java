/*
 * Exposes R.string ids as public static int fields whose names equal the resource names. Code that
 * holds only a name string can then find the id by field name. Each field copies one R.string
 * value, and the class has no methods or other state.
 */
package resources;

import com.galvizo.discovery.aries.R;

/**
 * String resource ids that AppFeedbackHelper.getIdByName looks up by field name.
 */
public class ResourceIds {

    /**
     * The titles run from 1 to 33 with no gaps. A name built as push_daily_title_ plus a number
     * outside that range has no field here.
     */
    public static final int push_daily_title_1 = R.string.push_daily_title_1;
    public static final int push_daily_title_2 = R.string.push_daily_title_2;
    public static final int push_daily_title_3 = R.string.push_daily_title_3;
    public static final int push_daily_title_4 = R.string.push_daily_title_4;
    public static final int push_daily_title_5 = R.string.push_daily_title_5;
    public static final int push_daily_title_6 = R.string.push_daily_title_6;
    public static final int push_daily_title_7 = R.string.push_daily_title_7;
    public static final int push_daily_title_8 = R.string.push_daily_title_8;
    public static final int push_daily_title_9 = R.string.push_daily_title_9;
    public static final int push_daily_title_10 = R.string.push_daily_title_10;
    public static final int push_daily_title_11 = R.string.push_daily_title_11;
    public static final int push_daily_title_12 = R.string.push_daily_title_12;
    public static final int push_daily_title_13 = R.string.push_daily_title_13;
    public static final int push_daily_title_14 = R.string.push_daily_title_14;
    public static final int push_daily_title_15 = R.string.push_daily_title_15;
    public static final int push_daily_title_16 = R.string.push_daily_title_16;
    public static final int push_daily_title_17 = R.string.push_daily_title_17;
    public static final int push_daily_title_18 = R.string.push_daily_title_18;
    public static final int push_daily_title_19 = R.string.push_daily_title_19;
    public static final int push_daily_title_20 = R.string.push_daily_title_20;
    public static final int push_daily_title_21 = R.string.push_daily_title_21;
    public static final int push_daily_title_22 = R.string.push_daily_title_22;
    public static final int push_daily_title_23 = R.string.push_daily_title_23;
    public static final int push_daily_title_24 = R.string.push_daily_title_24;
    public static final int push_daily_title_25 = R.string.push_daily_title_25;
    public static final int push_daily_title_26 = R.string.push_daily_title_26;
    public static final int push_daily_title_27 = R.string.push_daily_title_27;
    public static final int push_daily_title_28 = R.string.push_daily_title_28;
    public static final int push_daily_title_29 = R.string.push_daily_title_29;
    public static final int push_daily_title_30 = R.string.push_daily_title_30;
    public static final int push_daily_title_31 = R.string.push_daily_title_31;
    public static final int push_daily_title_32 = R.string.push_daily_title_32;
    /**
     * Adding a title takes both a string resource and a field with the same name here. The lookup
     * matches the field name, so renaming one without the other breaks it.
     */
    public static final int push_daily_title_33 = R.string.push_daily_title_33;
    /**
     * Only the first content string has a field, so content names with other numbers are not found
     * here.
     */
    public static final int push_daily_content_1 = R.string.push_daily_content_1;
}
