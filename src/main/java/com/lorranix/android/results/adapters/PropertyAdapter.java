/*
 * Supplies the rows of a scrolling property detail screen, one view per list position: a header
 * with address, price and previous/next buttons, a photo gallery, three collapsible sections built
 * from the property's info pairs and detail categories, an optional comparison section, an
 * optional options row and a closing disclaimer. getCount decides how many rows exist, and getView
 * maps each position to a builder method. Each call creates fresh views, except for the gallery,
 * whose layout and inner GalleryAdapter are built once and then reused. Expanded or collapsed
 * state lives in flagMap, keyed by position; callers flip it with setClickSelection, which redraws
 * nothing itself. Photos reach the gallery through updatePictures, which does nothing until row 1
 * has been built. Comparison data must be supplied with setCompareProp before the comparison row
 * is built.
 */
package com.lorranix.android.results.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.ProjectUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Positions 0 to 4 are always present; which later positions hold the comparison, options and
 * disclaimer rows depends on getCount, traced there.
 */
public class PropertyAdapter extends AbstractResultAdapter {
    /**
     * The Constant UNIT_CUTOFF.
     */
    protected static final int UNIT_CUTOFF = 5;

    /**
     * The Constant. Used to figure out how many view components are affected by the top rows
     */
    public static final int TOP_VIEW_COUNT = 2;

    /**
     * The current property.
     */
    protected final Property _currentProperty;

    /**
     * The activity.
     */
    protected Activity act;

    /**
     * Padding put on both sides of every gallery cell, passed through ProjectUtil.getPixels in
     * GalleryAdapter.getView.
     */
    public static final int GALLERY_PADDING = 12;

    /**
     * The next listen.
     */
    protected final View.OnClickListener _nextlisten;

    /**
     * The prev listen.
     */
    protected final View.OnClickListener _prevlisten;

    /**
     * The download bitmap.
     */
    protected static Bitmap _downloadingBitmap;

    /**
     * if the info sections should expand or contract.
     */
    protected Map<Integer, Boolean> flagMap;

    /**
     * Nearby results for the comparison row; null until setCompareProp is called, and while null
     * the comparison row shows only its title even when expanded.
     */
    private PlaceResults _compareResults;

    /**
     * The gallery data.
     */
    private GalleryAdapter _galleryData;

    /**
     * Cached gallery container; once setupPicView has built it, every later request for row 1
     * returns this same view, so the gallery and its adapter are not recreated.
     */
    private RelativeLayout glayout=null;
    /**
     * The gallery listen.
     */
    private final AdapterView.OnItemClickListener _galleryListen;

    /**
     * The c21 items count.
     */
    protected int c21ItemsCount = 0;

    /**
     * The Constant LEFT_PADDING.
     */
    private static final int LEFT_PADDING = 10;

    /**
     * The left margin start.
     */
    protected int leftMarginStart = 10;

    /**
     * The left margin increment.
     */
    protected int leftMarginIncrement = 5;

    /**
     * The COMPONENT_IDS.
     */
    protected int COMPONENT_IDS = 10;

    /**
     * Instantiates a new property adapter.
     *
     * @param activity the activity
     * @param property the property
     */
    public PropertyAdapter(Activity activity, Property property, View.OnClickListener nextlistner, View.OnClickListener prevlistner, AdapterView.OnItemClickListener glisten, BrandingInformation _currentBrand) {
        _currentProperty = property;
        act = activity;
        _nextlisten = nextlistner;
        _prevlisten = prevlistner;
        _galleryListen = glisten;
        flagMap = new HashMap<Integer, Boolean>();
        // Positions 2, 3 and 4 (info, description, additional features) start expanded; every
        // other position, including the comparison row at 5, reads as collapsed until toggled.
        flagMap.put(2, true);
        flagMap.put(3, true);
        flagMap.put(4, true);
        this._currentBrand = _currentBrand;
        // With no branding, colours fall back to the app's colour resources; these two values tint
        // every view built below.
        bgColor = _currentBrand != null ? _currentBrand.getBackgroundColor() : activity.getResources().getColor(R.color.app_background);
        textColor = _currentBrand != null ? _currentBrand.getTextColor() : activity.getResources().getColor(R.color.app_text_color);

    }


    /**
     * Flips the expanded state of the section at pos, and a missing entry counts as collapsed. So
     * the first toggle of position 5 expands it, while the first toggle of position 2 collapses
     * it. The new state only shows when getView builds that position again.
     */
    public void setClickSelection(Integer pos) {
        Boolean b = flagMap.get(pos);
        b = (b == null || !b) ? true : false;
        flagMap.put(pos, b);
    }

    /**
     * Missing entries read as false, so positions never toggled and not seeded in the constructor
     * are built collapsed.
     */
    public boolean getSelectFlag(Integer pos) {
        Boolean b = flagMap.get(pos);
        return b == null ? false : b;
    }

    /**
     * Does nothing before row 1 has been built, since _galleryData is only created in
     * setupPicView; bitmaps passed earlier are not kept.
     */
    public void updatePictures(Map<Integer, Bitmap> _displayImgs) {
        if (_galleryData != null) _galleryData.setBitmaps(_displayImgs);
    }


    @Override
    public int getCount() {
        // Six base rows: navigation, gallery, info, description, additional features and
        // disclaimer. Example: a c21 build for a property with a comparison name gives 8 rows,
        // laid out as 0–4 fixed, 5 comparison, 6 options and 7 disclaimer. With neither extra the
        // count is 6 and position 5 is the disclaimer.
        int count = 6;
        // The flag is a string resource parsed as a boolean, so any value other than "true"
        // (ignoring case) leaves the count alone. c21ItemsCount is only ever set to 1 here and
        // never reset, and getView relies on getCount having run to see it.
        if (Boolean.parseBoolean(act.getString(R.string.is_c21_build))) {
            count++;
            c21ItemsCount = 1;
        }

        String compare = _currentProperty.getCompName();
        if (compare != null && compare.length() > 0) {
            count++;
        }

        return count;
    }

    @Override
    public Object getItem(int index) {
        return null;
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    /**
     * recycleview is ignored; every call builds a new view, except row 1, which returns the cached
     * gallery layout.
     */
    @SuppressWarnings("null")
    @Override
    public View getView(int position, View recycleview, ViewGroup parent) {

        View returnView;

        Context context = parent.getContext();

        String compare = _currentProperty.getCompName();

        if (position == 0) {
            returnView = setupNavigationView(context);
        } else if (position == 1) {
            returnView = setupPicView(context);

        } else if (position == 2) {
            returnView = setupPropertyInfo(context, _currentProperty.getInfoHeader(), _currentProperty._propInfoPairs, getSelectFlag(position));

        } else if (position == 3) {
            returnView = setupDiscriptionInfo(context, (_currentProperty._detailCategories.size() > 0) ? _currentProperty._detailCategories.get(0) : null, getSelectFlag(position));


        } else if (position == 4) {
            returnView = setupAdditionalInfo(context, _currentProperty._detailCategories, getSelectFlag(position));


        } else if (position == 5 && (compare != null && compare.length() > 0)) {
            returnView = showCompareProp(context, _currentProperty.getCompName(), _compareResults, getSelectFlag(position));



        } else if (position == (getCount() - 1)) {
            returnView = getDisclaimerView(_currentProperty.getDisclaimer(), _currentProperty.getDisclaimerLogo(), parent.getContext(), true);
        } else if (c21ItemsCount > 0 && position == getCount() - 2) {

            // detail is passed as null, so this row shows only its title text.
            returnView = makeOptionsView("Area Schools", null, context);

        } else {
            //to prevent NPE
            returnView = new LinearLayout(context);
        }
        // Every row, the cached gallery included, gets the same top padding of 5 passed through
        // ProjectUtil.getPixels.
        returnView.setPadding(0, ProjectUtil.getPixels(5), 0, 0);
        return returnView;
    }

    /**
     * Make options view.
     *
     * @param titletxt the titletxt
     * @param detail   the detail
     * @param context  the context
     * @return the relative layout
     */
    @SuppressWarnings("deprecation")
    private View makeOptionsView(String titletxt, String detail, Context context) {
        RelativeLayout layout = new RelativeLayout(context);
        TextView tv = new TextView(context);
        tv.setText(titletxt);
        tv.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        // The id comes from the clock cut to an int, only so the optional detail text can be
        // positioned below the title with a BELOW rule.
        tv.setId((int) System.currentTimeMillis());
        tv.setTextColor(textColor);
        layout.addView(tv);
        // Without detail the layout holds just the title.
        if (detail != null) {
            TextView tvDet = new TextView(context);
            tvDet.setTextColor(textColor);
            tvDet.setPadding(ProjectUtil.getPixels(5), ProjectUtil.getPixels(1), 0, ProjectUtil.getPixels(4));
            tvDet.setText(detail);
            RelativeLayout.LayoutParams layoutParms = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParms.addRule(RelativeLayout.BELOW, tv.getId());
            layout.addView(tvDet, layoutParms);
        }
        return layout;
    }

    /**
     * Setup navigation view.
     *
     * @param parentHandle the parent handle
     * @return the linear layout
     */
    private LinearLayout setupNavigationView(Context parentHandle) {
        // The header row is inflated fresh from prop_nopic on each call and then filled from the
        // current property.
        LinearLayout layout = (LinearLayout) View.inflate(parentHandle, R.layout.prop_nopic, null);
        setupTopView(layout, parentHandle);
        return layout;
    }

    /**
     * Setup top view.
     *
     */
    protected void setupTopView(LinearLayout v, Context parentHandle) {
        TextView tva = (TextView) v.findViewById(R.id.AddressText);
        tva.setTextColor(textColor);
        // The unit is appended only when it is at most UNIT_CUTOFF (5) characters. Unit "12B"
        // gives "Main St 12B", while a 10-character unit such as "Suite 1200" is dropped and only
        // the street is shown.
        if (_currentProperty.getUnit() != null && _currentProperty.getUnit().length() <= UNIT_CUTOFF) {
            tva.setText(_currentProperty.getStreet() + " " + _currentProperty.getUnit());
        } else {
            tva.setText(_currentProperty.getStreet());
        }
        TextView tvb = (TextView) v.findViewById(R.id.BedsBathsText);
        String basicDisplay = _currentProperty.getBasicDisplay();
        // A null or empty basic display hides the line with GONE, so it takes no space.
        if (basicDisplay != null && basicDisplay.length() > 0) {
            tvb.setText(basicDisplay);
            tvb.setTextColor(textColor);
            tvb.setVisibility(View.VISIBLE);
        } else {
            tvb.setVisibility(View.GONE);
        }
        TextView tvp = (TextView) v.findViewById(R.id.PriceText);
        tvp.setText(_currentProperty.getPrice());
        tvp.setTextColor(textColor);
        // The gallery placeholder is static and built once, here, at half the device width with a
        // 4:3 shape; a 720-pixel-wide device gives 360 by 270. GalleryAdapter shows it for photos
        // not yet supplied.
        if (_downloadingBitmap == null) {
            _downloadingBitmap = Bitmap.createScaledBitmap(ProjectUtil.RES_DOWNLOADING, ProjectUtil.DEVICE_WIDTH / 2, (int) (ProjectUtil.DEVICE_WIDTH / 2 * (3f / 4f)), false);
        }

        setupPrevNextButtons(v);
    }

    /**
     * Setup prev next buttons.
     */
    protected void setupPrevNextButtons(LinearLayout v) {
        Button prevButton = (Button) v.findViewById(R.id.PrevProperty);
        // INVISIBLE keeps the button's space, so the header layout does not shift at either end of
        // the list; a listener is attached only when the button is shown.
        if (_currentProperty.getIterator().isFirst()) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
            prevButton.setOnClickListener(_prevlisten);
        }
        Button nextButton = (Button) v.findViewById(R.id.NextProperty);
        if (_currentProperty.getIterator().isLast()) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(_nextlisten);
        }
    }

    /**
     * Format property details.
     *
     * @param details the details
     * @return the string
     */
    private String formatPropertyDetails(String[] details) {
        // Each entry is wrapped in its own pair of newlines, so {"A","B"} becomes "\nA\n\nB\n",
        // and an empty array yields the fallback message. The array must be non-null, since its
        // length is read first.
        StringBuilder rval = new StringBuilder();
        if (details.length > 0) {
            for (int j = 0; j < details.length; j++) {
                rval.append("\n").append(details[j]).append("\n");
            }
        } else {
            rval.append("No Information Available.");
        }
        return rval.toString();
    }

    /**
     * Setup pic view.
     */
    @SuppressWarnings("deprecation")
    private RelativeLayout setupPicView(Context parentHandle) {
        // Returns the cached layout after the first build, so the Gallery and _galleryData are
        // created once per adapter.
        if (glayout != null) return glayout;
        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        glayout = new RelativeLayout(parentHandle);
        Gallery g = new Gallery(parentHandle);
        g.setLayoutParams(lp);
        // Created here and nowhere else, which is why updatePictures has no effect until this
        // method has run.
        _galleryData = new GalleryAdapter();

        // Item clicks go straight to the listener supplied to the constructor.
        g.setOnItemClickListener(_galleryListen);
        g.setAdapter(_galleryData);

        glayout.addView(g);
        glayout.setBackgroundColor(bgColor);
        return glayout;
    }


    @SuppressWarnings("deprecation")
    protected View setupPropertyInfo(Context context, String infoHeader, List<String[]> propInfoPairs, boolean isopen) {
        TableLayout layout = new TableLayout(context);
        layout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        // Pre-increment gives each built section a new id starting at 11; the counter is shared by
        // all section builders and never reset, so ids keep growing as rows are rebuilt.
        layout.setId(++COMPONENT_IDS);
        layout.setBackgroundColor(bgColor);
        TextView tv = new TextView(context);
        tv.setTextColor(textColor);
        // A null header shows as empty text; the header is shown whether or not the section is
        // open.
        tv.setText(infoHeader != null ? infoHeader : "");
        tv.setBackgroundColor(bgColor);
        layout.addView(tv);

        //Iterator over the details
        Iterator<String[]> details = propInfoPairs != null ? propInfoPairs.iterator() : null;
        // Rows are added only when the pair list exists and the section is expanded; a collapsed
        // section shows just its header.
        if (details != null && isopen) {
            getListingExpandInfo(context, infoHeader, layout, details);
        }
        return layout;
    }

    @SuppressWarnings("deprecation")
    protected void getListingExpandInfo(Context context, String infoHeader, TableLayout layout, Iterator<String[]> details) {
        // Each row takes its own copy of the params, so the first keeps its top margin.
        TableLayout.LayoutParams layoutParms = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The left indent is leftMarginStart + leftMarginIncrement, 15 with the default values,
        // and the top margin of 7 applies to the first row only.
        layoutParms.setMargins(ProjectUtil.getPixels(leftMarginStart + leftMarginIncrement), ProjectUtil.getPixels(7), 0, 0);
        while (details.hasNext()) {

            String[] namevalue = details.next();

            TableRow row = new TableRow(context);

            row.setBackgroundColor(bgColor);
            row.setLayoutParams(new TableLayout.LayoutParams(layoutParms));
            layoutParms.setMargins(ProjectUtil.getPixels(leftMarginStart + leftMarginIncrement), 0, 0, 0);

            TextView name = new TextView(context);
            name.setGravity(Gravity.LEFT);
            // A null or empty pair shows empty text, and a one-element pair shows its name with an
            // empty value, so short arrays never throw here.
            name.setText(namevalue != null && namevalue.length > 0 ? namevalue[0] : "");
            name.setTextColor(textColor);
            name.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            name.setSingleLine(false);
            row.addView(name);

            TextView value = new TextView(context);
            value.setGravity(Gravity.LEFT);
            value.setText(namevalue != null && namevalue.length > 1 ? namevalue[1] : "");
            value.setTextColor(textColor);
            // Weight 1.0 lets the value column take the width left after the name.
            TableRow.LayoutParams valParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
            valParams.leftMargin = 4; //a little space
            value.setLayoutParams(valParams);
            value.setSingleLine(false);
            row.addView(value);
            layout.addView(row);
        }


    }


    @SuppressWarnings("deprecation")
    protected View setupDiscriptionInfo(Context context, String[] strings, boolean isopen) {
        TableLayout layout = new TableLayout(context);
        layout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        layout.setId(++COMPONENT_IDS);
        layout.setBackgroundColor(bgColor);

        TextView tv = new TextView(context);
        tv.setTextColor(textColor);
        // strings[0] is the section title and strings[1], read by getExpandedPropertyDesc, is the
        // body. getView passes the first detail category, or null when there is none, which leaves
        // both empty.
        tv.setText(strings != null && strings.length > 0 ? strings[0] : "");
        TableRow header = new TableRow(context);
        tv.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        header.addView(tv);

        header.setBackgroundColor(bgColor);
        TableLayout.LayoutParams layoutParms = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        header.setLayoutParams(layoutParms);
        layout.addView(header);
        // A collapsed section keeps only the title row.
        if (isopen) {
            getExpandedPropertyDesc(context, strings, layout);
        }

        return layout;

    }

    @SuppressWarnings("deprecation")
    protected void getExpandedPropertyDesc(Context context, String[] strings, TableLayout layout) {
        TableRow row = new TableRow(context);

        row.setBackgroundColor(bgColor);

        TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The row's right margin is leftMarginStart, and the text's right padding below is twice
        // that (20 with defaults), keeping the body off the right edge.
        params.setMargins(0, ProjectUtil.getPixels(7), ProjectUtil.getPixels(leftMarginStart), 0);

        row.setLayoutParams(params);

        TextView tv1 = new TextView(context);
        tv1.setTextColor(textColor);
        // Missing body text shows as empty.
        tv1.setText(strings != null && strings.length > 1 ? strings[1] : "");
        tv1.setSingleLine(false);
        TableRow.LayoutParams tv1LayoutParms = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tv1LayoutParms.setMargins(ProjectUtil.getPixels(leftMarginStart + leftMarginIncrement), ProjectUtil.getPixels(7), 0, 0);
        tv1.setPadding(0, 0, ProjectUtil.getPixels(leftMarginStart * 2), 0);
        tv1.setLayoutParams(tv1LayoutParms);
        row.addView(tv1);
        layout.addView(row);

    }

    //compare properies

    /**
     * Show compare prop.
     *
     * @param compareResults the compare results
     * @param expand         whether to show the compared properties
     * @return the layout
     */
    protected View showCompareProp(Context context, String title, PlaceResults compareResults, boolean expand) {
        TableLayout layout = new TableLayout(context);
        layout.setBackgroundColor(bgColor);
        TextView tv = new TextView(context);
        // The title is the property's comparison name; getView only builds this row when that name
        // is non-empty.
        tv.setText(title);
        tv.setTextColor(textColor);
        layout.addView(tv);

        // The list appears only when the row is expanded and setCompareProp has supplied results.
        if (expand && compareResults != null) {
            getExpandedCompareProp(context, compareResults, layout);
        }

        return layout;

    }

    @SuppressWarnings("deprecation")
    protected void getExpandedCompareProp(Context context, PlaceResults compareprop, TableLayout layout) {
        // One params object is reused for the logo row and every property row, so each gets the
        // same left indent (15 with defaults) and top margin of 7.
        TableLayout.LayoutParams layoutParms = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParms.setMargins(ProjectUtil.getPixels(leftMarginStart + leftMarginIncrement), ProjectUtil.getPixels(7), 0, 0);
        int size = compareprop.getTotalPlaces();
        if (compareprop != null && size > 0) {

            LinearLayout imageRow = new LinearLayout(context);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rowParams.gravity = Gravity.LEFT;
            imageRow.setGravity(Gravity.LEFT);
            // Only the first place's disclaimer logo is shown, scaled to 60 by 15 before display;
            // without a logo the ImageView stays empty but still takes a row.
            Bitmap bmp = compareprop.getPlace(0).getDisclaimerLogo();
            ImageView iv = new ImageView(context);
            if (bmp != null) {
                bmp = Bitmap.createScaledBitmap(bmp, ProjectUtil.getPixels(60), ProjectUtil.getPixels(15), false);
                iv.setImageBitmap(bmp);
            }
            imageRow.addView(iv, rowParams);
            layout.addView(imageRow, layoutParms);

            // Each place becomes one table row built by getCompareProp; every place is cast to
            // Property, so the results must hold Property objects.
            for (int i = 0; i < size; i++) {
                TableRow row = new TableRow(context);

                row.setBackgroundColor(bgColor);
                Property p = (Property) compareprop.getPlace(i);
                View compare = getCompareProp(context, p);
                row.addView(compare);
                layout.addView(row, layoutParms);
            }
        }
    }

    @SuppressWarnings("deprecation")
    protected View getCompareProp(Context context, Property p) {
        TableLayout layout = new TableLayout(context);
        layout.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        // A null property or one with no info pairs gives an empty table, so its row still appears
        // but shows nothing.
        if (p != null && p._propInfoPairs != null && p._propInfoPairs.size() > 0) {
            Iterator<String[]> details = p._propInfoPairs.iterator();

            TextView tv1 = new TextView(context);
            tv1.setText(p.getAddress());
            tv1.setTextColor(textColor);
            tv1.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            // A bold address heads each compared property, above its name/value rows.
            tv1.setTypeface(Typeface.DEFAULT_BOLD);
            layout.addView(tv1);

            while (details.hasNext()) {

                String[] namevalue = details.next();
                TableRow row = new TableRow(context);
                row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                row.setBackgroundColor(bgColor);
                TextView name = new TextView(context);
                name.setGravity(Gravity.LEFT);
                name.setText(namevalue != null && namevalue.length > 0 ? namevalue[0] : "");
                name.setTextColor(textColor);
                // Name and value both take weight 1.0, so the two columns share the row width
                // equally.
                name.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
                name.setSingleLine(false);
                row.addView(name);

                TextView value = new TextView(context);
                value.setGravity(Gravity.LEFT);
                value.setText(namevalue != null && namevalue.length > 1 ? namevalue[1] : "");
                value.setTextColor(textColor);
                TableRow.LayoutParams valParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
                valParams.leftMargin = 4; //a little space
                value.setLayoutParams(valParams);
                value.setSingleLine(false);
                row.addView(value);
                layout.addView(row);
            }
        }
        return layout;
    }

    //Additional features
    @SuppressWarnings("deprecation")
    protected View setupAdditionalInfo(Context context, List<String[]> _detailCategories, boolean isOpen) {
        TableLayout layout = new TableLayout(context);
        layout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        layout.setId(++COMPONENT_IDS);
        layout.setBackgroundColor(bgColor);

        // The header is added only for a non-empty list; a null or empty list yields a blank
        // section even when open.
        if (_detailCategories != null && _detailCategories.size() > 0) {
            TextView header = new TextView(context);
            header.setText("Additional Features");
            header.setId(++COMPONENT_IDS);
            header.setTextColor(textColor);
            TableLayout.LayoutParams headerParms = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            header.setGravity(Gravity.LEFT);
            layout.addView(header, headerParms);

        }

        if (_detailCategories != null && _detailCategories.size() > 0 && isOpen) {
            getExpandedAdditionalFeatures(context, _detailCategories, layout);

        }
        return layout;
    }

    @SuppressWarnings("deprecation")
    protected void getExpandedAdditionalFeatures(Context context, List<String[]> _detailCategories, TableLayout layout) {

        TableLayout.LayoutParams nameParms = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The top margin of 10 here is used by the first feature name only.
        nameParms.setMargins(ProjectUtil.getPixels(leftMarginStart), ProjectUtil.getPixels(10), ProjectUtil.getPixels(leftMarginStart), ProjectUtil.getPixels(5));

        int size = _detailCategories.size();
        // Starts at 1 because the first category is already shown as the description row by
        // setupDiscriptionInfo; a list with a single entry adds nothing here.
        for (int i = 1; i < size; i++) {
            String[] feature = _detailCategories.get(i);

            TextView name = new TextView(context);
            name.setTextColor(textColor);
            // The first element of each feature is its bold name, and the remaining elements form
            // its body.
            name.setText(feature != null && feature.length > 0 ? feature[0] : "");
            name.setLayoutParams(nameParms);
            // Once the current name holds the old params, a fresh set with no top margin replaces
            // them, so later feature names sit closer to the text above.
            nameParms = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            nameParms.setMargins(ProjectUtil.getPixels(leftMarginStart), 0, ProjectUtil.getPixels(leftMarginStart), ProjectUtil.getPixels(5));
            name.setGravity(Gravity.LEFT);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            layout.addView(name);

            // Each feature's body sits in its own nested table, indented by leftMarginStart +
            // leftMarginIncrement.
            TableLayout subCatLayout = new TableLayout(context);
            TableRow row = new TableRow(context);
            TableLayout.LayoutParams subcatParms = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            subcatParms.setMargins(ProjectUtil.getPixels(leftMarginStart + leftMarginIncrement), 0, ProjectUtil.getPixels(leftMarginStart), 0);
            row.setLayoutParams(subcatParms);

            TextView subcatValue = new TextView(context);

            subcatValue.setTextColor(textColor);
            subcatValue.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
            StringBuilder sb = new StringBuilder();
            // Remaining entries are joined one per line: {"Heating","Gas","Forced air"} shows
            // "Heating" over "Gas\nForced air\n". A feature with only a name gives an empty body.
            for (int j = 1; j < feature.length; j++) {
                sb.append(feature[j]).append("\n");
            }
            subcatValue.setText(sb.toString());
            subcatValue.setSingleLine(false);
            subcatValue.setGravity(Gravity.LEFT);
            row.addView(subcatValue);

            subCatLayout.addView(row);
            layout.addView(subCatLayout);

        }
    }


    /**
     * The Class GalleryAdapter.
     */
    private class GalleryAdapter extends BaseAdapter {

        /**
         * Photos keyed by gallery position; positions with no entry show the placeholder.
         */
        private Map<Integer, Bitmap> _displayImgs;

        public GalleryAdapter() {
            // Starts empty so getView can query it before any photos arrive.
            _displayImgs = new HashMap<Integer, Bitmap>();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        /**
         * Sets the bitmaps.
         *
         * @param _displayImgs the display imgs
         */
        public void setBitmaps(Map<Integer, Bitmap> _displayImgs) {
            // Keeps the caller's map itself rather than a copy, then notifies so visible cells are
            // redrawn with any new photos.
            this._displayImgs = _displayImgs;
            notifyDataSetChanged();
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            // The count comes from the property, not from the map, so cells exist for photos that
            // have not arrived yet.
            return _currentProperty.getImageCount();
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Bitmap bm = null;
            // Reuses a recycled cell when the gallery offers one; otherwise inflates
            // photo_downloading_layout.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.photo_downloading_layout, null);
            }

            View progressbar = convertView.findViewById(R.id.progressBarLayout);
            ImageView thumb = (ImageView) convertView.findViewById(R.id.thumb);

            TextView count = (TextView) convertView.findViewById(R.id.imageCount);
            // The page colours are swapped here so the counter stands out; position 0 of 12 images
            // reads "1 of 12".
            count.setTextColor(bgColor);
            count.setBackgroundColor(textColor);
            count.setText((position + 1) + " of " + this.getCount());

            //Its possible that we dont have that bitmap yet
            if (_displayImgs.containsKey(position)) {
                bm = _displayImgs.get(position);

            }

            // The same half-width 4:3 box as the placeholder, 360 by 270 on a 720-pixel-wide
            // device, so cells keep one size whether or not a photo has arrived.
            thumb.getLayoutParams().width = ProjectUtil.DEVICE_WIDTH / 2;
            thumb.getLayoutParams().height = (int) (ProjectUtil.DEVICE_WIDTH / 2 * (3f / 4f));
            // A supplied photo hides the progress indicator; otherwise the shared placeholder is
            // shown with the progress indicator visible.
            if (bm != null) {
                thumb.setImageBitmap(bm);
                progressbar.setVisibility(View.GONE);
            } else {
                thumb.setImageBitmap(_downloadingBitmap);
                progressbar.setVisibility(View.VISIBLE);
            }
            convertView.setPadding(ProjectUtil.getPixels(GALLERY_PADDING), 0, ProjectUtil.getPixels(GALLERY_PADDING), 0);
            return convertView;
        }

    }

    /**
     * Only stores the results; the comparison row picks them up the next time getView builds it.
     */
    public void setCompareProp(PlaceResults soldNearBy) {
        this._compareResults = soldNearBy;
    }


}
