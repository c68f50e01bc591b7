/*
 * Stand-in for the CountryCodePicker view (com.rilixtech). No registry serves the library. It shows
 * the chosen country's flag, ISO code and calling code in an inner row (id click_consumer_rly,
 * the app's id) that opens a list to choose from a small table of countries (Turkey, +90, first).
 * A full number given to it selects its country and puts the rest in the registered number field.
 */
package com.rilixtech.widget.countrycodepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CountryCodePicker extends RelativeLayout {

    public interface OnCountryChangeListener {
        void onCountrySelected(Country country);
    }

    public static final class Country {
        private final String nameCode, countryCode, name;

        Country(String nameCode, String countryCode, String name) {
            this.nameCode = nameCode;
            this.countryCode = countryCode;
            this.name = name;
        }

        /** ISO 3166 code, e.g. "TR". */
        public String getNameCode() {
            return nameCode;
        }

        /** Calling code without "+", e.g. "90". */
        public String getCountryCode() {
            return countryCode;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Eight countries only in this stub, unlike the library, which lists every country and can
     * search them.
     */
    private static final Country[] COUNTRIES = {
            new Country("TR", "90", "Türkiye"), new Country("DE", "49", "Deutschland"),
            new Country("NL", "31", "Nederland"), new Country("FR", "33", "France"),
            new Country("GB", "44", "United Kingdom"), new Country("US", "1", "United States"),
            new Country("AZ", "994", "Azərbaycan"), new Country("CY", "357", "Κύπρος / Kıbrıs")};

    private final TextView label;
    /**
     * The choice starts at Turkey whatever the layout's attributes say, unlike the library, whose
     * default country can be set in XML.
     */
    private Country selected = COUNTRIES[0];
    private TextView numberView;
    private OnCountryChangeListener listener;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        RelativeLayout row = new RelativeLayout(context);
        row.setId(getResources().getIdentifier("click_consumer_rly", "id", context.getPackageName()));
        label = new TextView(context);
        label.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        row.setOnClickListener(v -> choose());
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        show();
    }

    public void registerPhoneNumberTextView(TextView textView) {
        numberView = textView;
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        this.listener = listener;
    }

    /**
     * This is always "90" in this stub; the library returns its configurable default country's
     * calling code.
     */
    public String getDefaultCountryCode() {
        return COUNTRIES[0].countryCode;
    }

    public String getSelectedCountryNameCode() {
        return selected.nameCode;
    }

    /** Selects the country whose calling code starts the number, and puts the rest in the field. */
    public void setFullNumber(String fullNumber) {
        if (fullNumber == null) {
            return;
        }
        String digits = fullNumber.replaceAll("\\D", "");
        if (fullNumber.trim().startsWith("00")) {
            digits = digits.substring(2);
        }
        // The longest matching code wins, so a number like "+9945..." selects Azerbaijan ("994")
        // rather than Turkey ("90").
        Country match = null;
        for (Country c : COUNTRIES) {
            if (digits.startsWith(c.countryCode) && (match == null || c.countryCode.length() > match.countryCode.length())) {
                match = c;
            }
        }
        if (match != null) {
            select(match);
            digits = digits.substring(match.countryCode.length());
        }
        if (numberView != null) {
            numberView.setText(digits);
        }
    }

    private void choose() {
        String[] items = new String[COUNTRIES.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = flag(COUNTRIES[i]) + "  " + COUNTRIES[i].name + "  +" + COUNTRIES[i].countryCode;
        }
        new AlertDialog.Builder(getContext()).setItems(items, (d, which) -> select(COUNTRIES[which])).show();
    }

    private void select(Country country) {
        boolean changed = country != selected;
        selected = country;
        show();
        if (changed && listener != null) {
            listener.onCountrySelected(country);
        }
    }

    private void show() {
        label.setText(flag(selected) + " " + selected.nameCode + " +" + selected.countryCode);
    }

    private static String flag(Country c) {
        return new String(Character.toChars(0x1F1E6 + c.nameCode.charAt(0) - 'A'))
                + new String(Character.toChars(0x1F1E6 + c.nameCode.charAt(1) - 'A'));
    }
}
