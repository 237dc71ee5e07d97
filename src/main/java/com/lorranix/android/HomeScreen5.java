/*
 * Builds a branded home screen with a navigation drawer, a six-cell icon grid, an address search
 * bar and an auto-scrolling gallery of nearby places. continueBuildingUI loads the home brand and
 * calls setupScreen, which colours the layout and fills both menus from the login response.
 * onResume and onGPSUpdate call getNextPage, which fills the shared results field through a
 * location search and then binds the gallery and starts its timer. The drawer header depends on
 * brand level; for level 1 it loads lead branding by location and stores it as the header view's
 * tag, which onContact later reads. For international apps, the country, province and city dialogs
 * write the user's choices into serverInputs.
 */
package com.lorranix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.adapters.SAListingsAdapter;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.SearchableAdapter;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.IconImage;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Uses many members it does not declare, taken from HomeActivity or its ancestors: _brandConfig,
 * _server, curentLocation, gpsManager, refineSettings, serverInputs, resultsPerPage, resources,
 * countryCode, provinceParam, TAG and onClickActionWithoutLog.
 */
public class HomeScreen5 extends HomeActivity {
    int backgroundColor;
    int textColor;
    /**
     * An AQuery bound to the activity. The drawer list adapter recycles it onto each row view, so
     * that row's image load and progress view resolve against that row and not the whole screen.
     */
    AQuery listAQ;
    private DrawerLayout mDrawerLayout;
    /**
     * Shared by the search runnable, both gallery adapters, the scroll timer, handleItemSelect and
     * showInMap/showInList. Null means no search has finished creating it yet; onResume and
     * onGPSUpdate both use that null to start the first page.
     */
    PlaceResults results = null;
    /**
     * Created once by getNextPage and then reused. Later calls only restart it, and only when it
     * is not already running.
     */
    SearchRunnable searchThread = null;
    /**
     * Drives the gallery auto-advance. It is null whenever scrolling is stopped, and setupScroll
     * only creates a timer while it is null, so repeated calls never stack two timers.
     */
    Timer scroll = null;
    /**
     * Replaced with a new adapter each time onResume or a finished search rebinds the gallery.
     */
    SAListingsAdapter ga = null;
    /**
     * Must be set before buildListMenu runs, because that method hands this field to the drawer
     * ListView; showMenuItems keeps that order.
     */
    MenuAction actionListener = null;
    /**
     * listAQ is created before setupScreen because the drawer row adapter built there calls
     * listAQ.recycle. The home brand is loaded first as well, since every colour applied in
     * setupScreen reads _brandConfig.
     */
    protected void continueBuildingUI() {
        listAQ = new AQuery(this);
        _brandConfig = SearchProvider.getHomeBrand();
        setupScreen();
    }

    /**
     * Inflates the layout, wires the drawer, applies brand colours and sizes, then builds the
     * header, menus, address bar and gallery controls in that order.
     */
    public void setupScreen() {
        setContentView(R.layout.home_layout_5);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The showGPSAlert flag belongs to this listener instance. The disabled-GPS alert
        // therefore appears at most once per setupScreen call, on the first drawer opening that
        // finds GPS off.
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            boolean showGPSAlert = true;

            @Override
            public void onDrawerClosed(View v) {
            }

            @Override
            public void onDrawerOpened(View v) {
                // The flag is cleared only after the alert is actually shown. If GPS is on at the
                // first opening, a later opening can still warn once GPS has been turned off.
                if (showGPSAlert && !ProjectUtil.isGPSEnabled(HomeScreen5.this)) {
                    ProjectUtil.showGPSDisabledAlertToUser(HomeScreen5.this);
                    showGPSAlert = false;
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        // A light header colour gets the dark variant of the drawer indicator so the icon stays
        // visible against it; a dark header keeps the layout's default icon.
        if (_brandConfig != null && !ProjectUtil.isDarkColor(_brandConfig.getHeaderColor())) {
            ((ImageView) findViewById(R.id.menu_open)).setImageResource(R.drawable.draw_indicator_v2_dark);
        }

        // Both colours are alpha-adjusted copies of brand colours. screenBgColor is shared by the
        // main area and the left drawer so the two match, and lineColor is shared by all nine
        // divider views.
        int screenBgColor = ProjectUtil.adjustAlpha(_brandConfig.getBackgroundColor2(), 34f);
        int lineColor = ProjectUtil.adjustAlpha(_brandConfig.getHeaderTextColor(), 221f);
        findViewById(R.id.screenArea).setBackgroundColor(screenBgColor);
        findViewById(R.id.search).setBackgroundColor(_brandConfig.getButtonsColor());
        findViewById(R.id.homeHeaderLayout).setBackgroundColor(_brandConfig.getHeaderColor());
        findViewById(R.id.leftDrawerScreen).setBackgroundColor(screenBgColor);
        findViewById(R.id.line1).setBackgroundColor(lineColor);
        findViewById(R.id.line2).setBackgroundColor(lineColor);
        findViewById(R.id.line3).setBackgroundColor(lineColor);
        findViewById(R.id.line4).setBackgroundColor(lineColor);
        findViewById(R.id.line5).setBackgroundColor(lineColor);
        findViewById(R.id.line6).setBackgroundColor(lineColor);
        findViewById(R.id.line7).setBackgroundColor(lineColor);
        findViewById(R.id.line8).setBackgroundColor(lineColor);
        findViewById(R.id.bottomLine).setBackgroundColor(lineColor);
        // line2, line4 and line6 get a fifth of the device width, the same size populateMenuItem
        // uses for grid icons. For example, a 1080 px wide screen gives 216 px.
        findViewById(R.id.line2).getLayoutParams().width = ProjectUtil.DEVICE_WIDTH / 5;
        findViewById(R.id.line4).getLayoutParams().width = ProjectUtil.DEVICE_WIDTH / 5;
        findViewById(R.id.line6).getLayoutParams().width = ProjectUtil.DEVICE_WIDTH / 5;
        // This order matters: showMenuItems needs listAQ from continueBuildingUI and creates
        // actionListener before the list is built, and the later steps only style views that
        // setContentView has already inflated.
        addHeaderBar();
        showMenuItems();
        setupAddressField();
        setupClosestProperties();
    }

    /**
     * Both gallery buttons start hidden; getNextPage or onResume reveals them only once results
     * hold at least one place.
     */
    private void setupClosestProperties() {
        ((TextView) findViewById(R.id.closestPropertyLabel)).setTextColor(_brandConfig.getTextColor());
        findViewById(R.id.showInMap).setVisibility(View.GONE);
        findViewById(R.id.showInList).setVisibility(View.GONE);
        findViewById(R.id.showInMap).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Gallery g = (Gallery) findViewById(R.id.propGallery);
                // Falls back to INVALID_POSITION when the gallery view is missing or has no
                // selection, so showInMap and showInList are never called with -1.
                int selectedItemPosition = g != null ? g.getSelectedItemPosition() : AdapterView.INVALID_POSITION;
                if(selectedItemPosition != AdapterView.INVALID_POSITION)
                    showInMap(selectedItemPosition);
            }
        });
        findViewById(R.id.showInList).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Gallery g = (Gallery) findViewById(R.id.propGallery);
                int selectedItemPosition = g != null ? g.getSelectedItemPosition() : AdapterView.INVALID_POSITION;
                if(selectedItemPosition != AdapterView.INVALID_POSITION)
                    showInList(selectedItemPosition);
            }
        });
    }

    private void setupAddressField() {
        Button search = (Button) findViewById(R.id.search);
        EditText textInput = (EditText) findViewById(R.id.addressField);
        // The search bar box contrasts with the header: a white box on a dark header, a black box
        // on a light one.
        if (ProjectUtil.isDarkColor(_brandConfig.getHeaderColor())) {
            findViewById(R.id.searchBarLayout).setBackgroundResource(R.drawable.white_box);
        } else {
            findViewById(R.id.searchBarLayout).setBackgroundResource(R.drawable.black_box);
        }
        findViewById(R.id.searchBarLayout_ref).setBackgroundColor(_brandConfig.getHeaderColor());
        search.setBackgroundColor(_brandConfig.getButtonsColor());
        search.setTextColor(_brandConfig.getButtonsTextColor());
        textInput.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Because && binds tighter than ||, this reads as "Enter key event present" OR
                // "IME search action". Returning false leaves the editor's default handling in
                // place after onSearch runs.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearch(null);
                }
                return false;
            }
        });
        // parseBoolean yields true only for the text "true" in any case, so a missing or other
        // config value hides the country flag button.
        boolean isInternational = Boolean.parseBoolean(ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"));
        View internationalFlag = findViewById(R.id.countrySelect);
        if(isInternational)
            internationalFlag.setVisibility(View.VISIBLE);
        else
            internationalFlag.setVisibility(View.GONE);
    }

    /**
     * Handles three cases. If no results exist yet, the first search starts. If a search found no
     * places, the placeholder is shown. Otherwise the gallery is rebound to the existing results,
     * its selection is kept and auto-scroll restarts, which onPause had stopped.
     */
    public void onResume() {
        super.onResume();
        final Gallery g = (Gallery) findViewById(R.id.propGallery);
        if (results == null) {
            getNextPage();
        } else if (results.getTotalPlaces() < 1) {
            findViewById(R.id.propGalleryLayout).setBackgroundResource(R.drawable.home_listings_placeholder);
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        } else if (g != null) {
            findViewById(R.id.showInMap).setVisibility(View.VISIBLE);
            findViewById(R.id.showInList).setVisibility(View.VISIBLE);
            // The position is read before setAdapter replaces the adapter and is restored at
            // setSelection below, so returning to the screen keeps the same place in view.
            int currentpos = g.getSelectedItemPosition();
            // The adapter subclass hides the open-house and courtesy sections and fixes the
            // thumbnail height from a dimension resource; getNextPage builds an identical one.
            ga = new SAListingsAdapter(results, _brandConfig, HomeScreen5.this, R.layout.home_location_item_v2) {

                @Override
                protected void populateLayout(int position, View convertView, AQuery aq) {
                    super.populateLayout(position, convertView, aq);
                    View openHouseLayout = convertView.findViewById(R.id.openHouseLayout);
                    View courtesyLayout = convertView.findViewById(R.id.courtesyLayout);
                    convertView.findViewById(R.id.ResultThumbnail).getLayoutParams().height = (int) getResources().getDimension(R.dimen.home_search_list_thumb_height);
                    openHouseLayout.setVisibility(View.GONE);
                    courtesyLayout.setVisibility(View.GONE);
                }
            };
            g.setAdapter(ga);
            g.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    handleItemSelect(position);
                }

            });
            g.invalidate();
            g.setSelection(currentpos);
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            findViewById(R.id.propGalleryLayout).setBackgroundResource(android.R.color.transparent);
            g.setVisibility(View.VISIBLE);
            // The first advance comes after 5000 ms and then every 3000 ms. Nothing new starts if
            // a timer is already running.
            setupScroll(5 * 1000);
            // Any touch on the gallery stops auto-scroll for good until the next rebind. Returning
            // false lets the gallery still handle the touch as a fling or click.
            g.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    stopScroll();
                    return false;
                }
            });
        }
    }

    /**
     * The back button first closes an open drawer and only leaves the screen when the drawer is
     * already closed.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START))
            mDrawerLayout.closeDrawers();
        else
            super.onBackPressed();
    }

    /**
     * Walks the login response null-safely. Segment "1" feeds the grid and segment "2" feeds the
     * drawer list. If any level is missing, both lists are null: every grid cell becomes invisible
     * and the drawer adapter receives null.
     */
    private void showMenuItems() {
        Response loginResponse = _server.getLoginServerResp();
        MainMenu mainMenu = loginResponse != null ? loginResponse.getMainMenu() : null;
        Menu menu = mainMenu != null ? mainMenu.getMenu() : null;
        List<MenuItem> line1MenuItems = menu != null ? menu.getMenuItemsBySegment("1"):null;
        List<MenuItem> line2MenuItems = menu != null ? menu.getMenuItemsBySegment("2"):null;
        actionListener = new MenuAction(); 
        buildListMenu(line2MenuItems);
        buildHomeScreenMenuItems(line1MenuItems);
    }

    /**
     * Assigns up to six items in row-major order: r1c1, r1c2, r1c3, then r2c1, r2c2, r2c3. Items
     * past the sixth are ignored. For example, four items fill r1c1 through r2c1 and leave r2c2
     * and r2c3 invisible.
     */
    private void buildHomeScreenMenuItems(List<MenuItem> menuItems) {
        View r1c1  = findViewById(R.id.r1c1);
        View r1c2  = findViewById(R.id.r1c2);
        View r1c3  = findViewById(R.id.r1c3);
        View r2c1  = findViewById(R.id.r2c1);
        View r2c2  = findViewById(R.id.r2c2);
        View r2c3  = findViewById(R.id.r2c3);
        // tableRow2 is given full parent width and a height of ProjectUtil.getPixels(1).
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, ProjectUtil.getPixels(1));
        findViewById(R.id.tableRow2).setLayoutParams(lp);
        int index = 0;
        int size = menuItems != null ? menuItems.size() : 0;
        MenuItem item1 = null, item2 = null, item3 = null, item4 = null, item5 = null, item6 = null;
        if(index < size)
            item1 = menuItems.get(index++);
        if(index < size)
            item2 = menuItems.get(index++);
        if(index < size)
            item3 = menuItems.get(index++);
        if(index < size)
            item4 = menuItems.get(index++);
        if(index < size)
            item5 = menuItems.get(index++);
        if(index < size)
            item6 = menuItems.get(index++);
            
        populateMenuItem(r1c1, item1);
        populateMenuItem(r1c2, item2);
        populateMenuItem(r1c3, item3);
        populateMenuItem(r2c1, item4);
        populateMenuItem(r2c2, item5);
        populateMenuItem(r2c3, item6);
    }

    /**
     * A cell with an item becomes clickable, logs the press and dispatches it through
     * onClickActionWithoutLog. A null item, or an item without an icon URL, leaves the cell
     * INVISIBLE, which keeps its grid space so the other cells stay in place.
     */
    private void populateMenuItem(View menuUI, final MenuItem menuData) {
        if (menuData != null) {
            menuUI.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String menuLabel = menuData.getName();
                    FlurryLogger.logFlurryEvent("01-Grid Menu", "Menu Items", menuLabel);
                    CrashReporter.logCrashLyticsLog("Menu Icon:"+menuLabel+" pressed.");
                    onClickActionWithoutLog(menuData, menuLabel);
                }
            });
            AQuery aq = new AQuery(menuUI);
            // The icon is square and a fifth of the device width, matching the divider widths set
            // in setupScreen.
            int imageSize = ProjectUtil.DEVICE_WIDTH / 5;
            menuUI.findViewById(R.id.menuImage).getLayoutParams().width = imageSize;
            menuUI.findViewById(R.id.menuImage).getLayoutParams().height = imageSize;
            IconImage image = menuData.getIcon();
            String url = image != null ? image.getImageURL() : null;
            // Adds the requested size and the icon's last-modified value to the URL, so a changed
            // icon produces a new URL and is not served from AQuery's URL-keyed cache. For
            // example, size 216 appends "&height=216&width=216&t=" followed by that value.
            if (url != null) {
                url = url + "&height=" + imageSize + "&width=" + imageSize + "&t=" + image.getLastModifed();
            }
            Log.i("Image Download", "" + url);
            if (url != null) {
                // The two true flags turn on AQuery's memory and file caching; the progress view
                // inside the cell is shown while the image loads.
                aq.id(R.id.menuImage).progress(R.id.progressBarLayout).image(url, true, true);
                menuUI.setVisibility(View.VISIBLE);
            } else {
                menuUI.setVisibility(View.INVISIBLE);
            }
        } else {
            menuUI.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the drawer list from segment "2" items, then adds a branded non-selectable footer and
     * fills the drawer header through updateFlyoutHeader.
     */
    private void buildListMenu(List<MenuItem> menuItems) {
        ListView lv = (ListView) findViewById(R.id.menuList);
        MenuAdapter menuAdapter = new MenuAdapter(menuItems, this, R.layout.home_menu_list_item) {

            @Override
            protected View populateView(int position, View convertView, ViewGroup parent) {
                // Recycling the shared listAQ onto this row keeps the image request and progress
                // view tied to the row being populated.
                AQuery aq = listAQ.recycle(convertView);
                MenuItem item = (MenuItem) getItem(position);
                TextView menuLabel = (TextView) convertView.findViewById(R.id.menuItem);
                ImageView iv = (ImageView) convertView.findViewById(R.id.menuIcon);
                final View progressLayout = convertView.findViewById(R.id.progressLayout);
                menuLabel.setText(item.getName());
                menuLabel.setTextColor(_brandConfig.getTextColor2());
                Image bimg = item != null ? item.getImage() : null;
                // The tag carries the MenuItem so MenuAction can recover it from the clicked row
                // view.
                convertView.setTag(item);
                // The icon stays hidden until the image callback fires; rows without an image hide
                // both the icon and its progress layout.
                iv.setVisibility(View.INVISIBLE);
                if (bimg != null) {
                    iv.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.flyout_home_screen_menu_item_image_width);
                    iv.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.flyout_home_screen_menu_item_image_height);
                    String url = bimg.getImageURLWithHeightAndWidth() + "&timeStamp=" + bimg.getLastModifed();
                    Log.i("URL", url);
                    // The arguments are memory cache, file cache, target width 0 and
                    // R.drawable.no_photo as the fallback. The callback runs after the default
                    // handling in super, then reveals the icon and removes the spinner whether the
                    // load succeeded or fell back.
                    aq.id(R.id.menuIcon).progress(R.id.progressBarLayout).image(url, true, true, 0, R.drawable.no_photo, new BitmapAjaxCallback() {
                        @Override
                        public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                            super.callback(url, iv, bm, status);
                            iv.setVisibility(View.VISIBLE);
                            progressLayout.setVisibility(View.GONE);
                        }
                    });
                } else {
                    progressLayout.setVisibility(View.GONE);
                    iv.setVisibility(View.GONE);
                }
                // Gives each row a pressed-state background in the brand header colour.
                StateListDrawable sdl = new StateListDrawable();
                sdl.addState(new int[] { android.R.attr.stateNotNeeded }, new ColorDrawable(0xeeeeee)); 
                sdl.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(_brandConfig.getHeaderColor())); 
                convertView.setBackgroundDrawable(sdl);
                return convertView;
            }
        };
        lv.setAdapter(menuAdapter);
        lv.setOnItemClickListener(actionListener);
        lv.setBackgroundColor(_brandConfig.getBackgroundColor2());
        _brandConfig.getContactInfo();
        int height = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_height);
        int width = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_width);
        // The footer reuses the header_bar_no_back layout in the header colour. It is added with
        // isSelectable false, so it never reaches MenuAction, whose cast expects a MenuItem tag.
        View footer = View.inflate(this, R.layout.header_bar_no_back, null);
        footer.setBackgroundColor(_brandConfig.getHeaderColor());
        BrandingInfo brinfo = _brandConfig != null ? _brandConfig.getBrinfoXmlObject() : null;        
        Image masterImage = brinfo != null ? brinfo.getMasterImage() : null;
        // Without a master image this is an empty string. Otherwise the flyout header dimension
        // sizes are appended; for example, 300 by 100 px appends "&width=300&height=100".
        String headerUrl = masterImage != null ? masterImage.getImageURL() + "&width=" + width + "&height=" + height : "";
        if (headerUrl != null) {
            Log.i("Image Download", "" + headerUrl);
            new AQuery(footer).id(R.id.ImageView01).image(headerUrl, true, true);
        }
        footer.findViewById(R.id.ImageView01).getLayoutParams().width = width;
        footer.findViewById(R.id.ImageView01).getLayoutParams().height = height;
        lv.addFooterView(footer, null, false);

        updateFlyoutHeader();
        
    }

    /**
     * Chooses which top panel the drawer header shows from the brand level. Level 4 shows the
     * agent panel with the contact's name and photo. Level 1 clears the agent panel and loads lead
     * branding by location, or sets headerIncomplete when there is no location yet. Any other
     * level shows the branding image panel. The chosen panel's buttons are then styled.
     */
    private void updateFlyoutHeader() {
        int height = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_height);
        int width = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_width);
        BrandingInfo brinfo = _brandConfig != null ? _brandConfig.getBrinfoXmlObject() : null;
        ContactInfo contactInfo = _brandConfig.getContactInfo();
        Image masterImage = brinfo != null ? brinfo.getMasterImage() : null;
        final String url = masterImage != null ? masterImage.getImageURL() + "&width=" + width + "&height=" + height: "";
        final View v = findViewById(R.id.home_left_drawer_header);
        v.setBackgroundColor(_brandConfig.getHeaderColor());
        TextView agentNameTV = (TextView) v.findViewById(R.id.agentName);
        ImageView agentPhoto = (ImageView) v.findViewById(R.id.agentPhoto);
        String photoURL = null;
        // Both panels are hidden first so that exactly one, picked below, ends up visible.
        findViewById(R.id.agentPhotoLayout).setVisibility(View.GONE);
        findViewById(R.id.brandingHeaderLayout).setVisibility(View.GONE);
        if (ProjectUtil.isDarkColor(_brandConfig.getHeaderColor())) {
            ((ImageView) findViewById(R.id.menu_close)).setImageResource(R.drawable.close_draw_indicator);
        } else {
            ((ImageView) findViewById(R.id.menu_close)).setImageResource(R.drawable.close_draw_indicator_dark);
        }
        View topPannel = null;        
        if (_brandConfig.getBrandLevel() == 4) {
            topPannel = findViewById(R.id.agentPhotoLayout);
            topPannel.setVisibility(View.VISIBLE);
            if (contactInfo != null) {
                agentNameTV.setText(contactInfo.getName());
                photoURL =  contactInfo.getAgentPhoto() != null ? contactInfo.getAgentPhoto().getImageURL() : null;
                if (photoURL != null && photoURL.length() > 0) {
                    // The photo is requested at getPixels(180) and displayed at getPixels(90), so
                    // the bitmap has twice the shown size in each direction.
                    String agentPhotoURL = photoURL + "&height=" + ProjectUtil.getPixels(180) + "&width=" + ProjectUtil.getPixels(180);
                    Log.i("Image Download", "" + agentPhotoURL);
                    new AQuery(v).id(R.id.agentPhoto).image(agentPhotoURL, true, true);
                    v.findViewById(R.id.agentPhoto).getLayoutParams().width = ProjectUtil.getPixels(90);
                    v.findViewById(R.id.agentPhoto).getLayoutParams().height = ProjectUtil.getPixels(90);
                } else {
                    new AQuery(v).id(R.id.agentPhoto).image(R.drawable.no_agent_photo);
                }
            } else {
                agentNameTV.setText(brinfo.getName());
                new AQuery(v).id(R.id.agentPhoto).image(R.drawable.no_agent_photo);
            }
        } else if (_brandConfig.getBrandLevel() == 1) {            
            topPannel = findViewById(R.id.agentPhotoLayout);
            topPannel.setVisibility(View.VISIBLE);
            agentPhoto.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            agentNameTV.setText("");
            // The lead lookup needs coordinates. Without them the panel stays blank and
            // onGPSUpdate reruns this method once a location arrives.
            if(curentLocation != null){
                // Builds the GetLeadInfo request from the base URL plus guid, signature app id and
                // the current coordinates. For example, latitude 40.5 and longitude -73.9 append
                // "&latitude=40.5&longitude=-73.9".
                StringBuilder sb = new StringBuilder(DataProvider._baseUrl);
                sb.append("GetLeadInfo.action?outputType=LESS")
                  .append("&guid=" + ProjectUtil.getGuid(this))
                  .append("&sigapp="+ ProjectUtil.getSignatureAppId(this))
                  .append("&origin=MAIN&showJSON=false")
                  .append("&latitude=" + curentLocation.getLatitude())
                  .append("&longitude=" + curentLocation.getLongitude());
                
                // AQuery delivers this callback on the main thread, so processGetLeadInfoResponse
                // can update the header view v directly.
                AjaxCallback<String> cb = new AjaxCallback<String>() {
                    public void callback(String url, String xml, AjaxStatus status) {
                        processGetLeadInfoResponse(xml,status, v);
                    }
                };
                _server.doAQGet(this, sb, String.class, cb);
            } else {
                headerIncomplete = true;
            }
        } else {
            topPannel = findViewById(R.id.brandingHeaderLayout);
            topPannel.setVisibility(View.VISIBLE);
            new AQuery(this).id(R.id.headerImage).image(url, true, true);
        }
        // Both panels hold contact, email and text buttons under the same ids, so the styling
        // below works on whichever panel was chosen.
        Button contactBtn = (Button) topPannel.findViewById(R.id.contact);
        Button emailBtn = (Button) topPannel.findViewById(R.id.email);
        Button textBtn = (Button) topPannel.findViewById(R.id.text);
        contactBtn.setTextColor(_brandConfig.getHeaderTextColor());
        emailBtn.setTextColor(_brandConfig.getHeaderTextColor());
        textBtn.setTextColor(_brandConfig.getHeaderTextColor());
        agentNameTV.setTextColor(_brandConfig.getHeaderTextColor());
        if (ProjectUtil.isDarkColor(_brandConfig.getHeaderColor())) {
            topPannel.findViewById(R.id.contactLayout).setBackgroundResource(R.drawable.white_box);
            topPannel.findViewById(R.id.emailLayout).setBackgroundResource(R.drawable.white_box);
            topPannel.findViewById(R.id.textLayout).setBackgroundResource(R.drawable.white_box);
        } else {
            topPannel.findViewById(R.id.contactLayout).setBackgroundResource(R.drawable.black_box);
            topPannel.findViewById(R.id.emailLayout).setBackgroundResource(R.drawable.black_box);
            topPannel.findViewById(R.id.textLayout).setBackgroundResource(R.drawable.black_box);
        }
        ContactInfo ci = _brandConfig != null?_brandConfig.getContactInfo():null;
        String phone = ci!=null?ci.getPhone():null;
        // Uses the brand number when the contact info has no phone.
        if (phone == null) {
            phone = _brandConfig.getBrandNumber();
        }
        // The call row needs a non-empty phone. The SMS row also requires brand level 4 and an
        // AGENT_CONTACT_SMS config value of "true" in any case.
        topPannel.findViewById(R.id.contactLayout).setVisibility(phone != null && phone.length() > 0 ? View.VISIBLE : View.GONE);
        if (_brandConfig.getBrandLevel() == 4 && "true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("AGENT_CONTACT_SMS")) && phone != null && phone.length() > 0) {
            topPannel.findViewById(R.id.textLayout).setVisibility(View.VISIBLE);
        } else {
            topPannel.findViewById(R.id.textLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Parses the lead-info XML with Simple XML's Persister into a Response and wraps its branding
     * in a local BrandingInformation. It then rebuilds the drawer header from that branding, much
     * as updateFlyoutHeader does from the home brand. On any exception, including a null or
     * malformed response, it shows the header image panel with the home brand instead. Both paths
     * end by storing the branding used on the header view for onContact.
     */
    private void processGetLeadInfoResponse(String xml, AjaxStatus status, View view) {
        View topPannel;
        // This local shadows the field of the same name; the catch block reaches the activity's
        // brand explicitly through this._brandConfig.
        BrandingInformation _brandConfig = null;
        String email, phone = null;
        try {
            Serializer serializer = new Persister();
            Response leadInfoResponse = serializer.read(Response.class, xml);
            BrandingInfo brinfo = leadInfoResponse.getBrinfo();
            _brandConfig = new BrandingInformation(brinfo);
            ContactInfo cinfo = _brandConfig.getContactInfo();
            phone = cinfo!=null?cinfo.getPhone():null;
            email = cinfo!=null? cinfo.getEmail():null;
            
            view.setBackgroundColor(_brandConfig.getHeaderColor());
            // Only a phone longer than 9 characters becomes the brand phone. A 10-character number
            // qualifies and an 8-character one does not. The local phone value is still used below
            // for the contact row's visibility either way.
            if (phone != null && phone.length() > 9) {
                _brandConfig.setBrandPhone(phone);
            }
            if (email != null && email.length() > 0) {
                _brandConfig.setEmail(email);
            }
            String name = cinfo!=null? cinfo.getName():null;
            if (name != null && name.length() > 0) {
                _brandConfig.setBrandName(name);
                TextView agentNameTV = (TextView) view.findViewById(R.id.agentName);
                agentNameTV.setText(name);
                agentNameTV.setTextColor(_brandConfig.getTextColor2());
            }
            findViewById(R.id.agentPhotoLayout).setVisibility(View.GONE);
            findViewById(R.id.brandingHeaderLayout).setVisibility(View.GONE);
            if (ProjectUtil.isDarkColor(_brandConfig.getHeaderColor())) {
                ((ImageView) findViewById(R.id.menu_close)).setImageResource(R.drawable.close_draw_indicator);
            } else {
                ((ImageView) findViewById(R.id.menu_close)).setImageResource(R.drawable.close_draw_indicator_dark);
            }            
            // The level tested here comes from the lead's branding, not the home brand.
            if (_brandConfig.getBrandLevel() == 4) {
                topPannel = findViewById(R.id.agentPhotoLayout);
                topPannel.setVisibility(View.VISIBLE);                
                // When the contact has no agent photo, the image keeps the transparent drawable
                // that updateFlyoutHeader set before making the request.
                Image iconImage = cinfo!=null?cinfo.getAgentPhoto():null;
                if (iconImage != null) {
                    String imageUrl = iconImage.getImageURL();
                    if (imageUrl != null) {
                        String agentPhotoURL = imageUrl + "&height=" + ProjectUtil.getPixels(180) + "&width=" + ProjectUtil.getPixels(180);
                        Log.i("Image Download", "" + agentPhotoURL);
                        new AQuery(view).id(R.id.agentPhoto).image(agentPhotoURL, true, true);
                    } else {
                        new AQuery(view).id(R.id.agentPhoto).image(R.drawable.icon);
                    }
                }
            } else {
                topPannel = findViewById(R.id.brandingHeaderLayout);
                topPannel.setVisibility(View.VISIBLE);
                int height = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_height);
                int width = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_width);
                Image headerImage = brinfo != null ? brinfo.getMasterImage() : null;
                String headerURL = headerImage != null ? headerImage.getImageURL() : null;
                // This header image asks for twice the flyout dimensions; for example, 300 by 100
                // becomes "&width=600&height=200".
                String url = headerURL != null ? headerURL + "&width=" + (width * 2) + "&height=" + (height * 2) : null;
                // Retries with the master image of the same branding through getBrinfoXmlObject,
                // and ends as an empty URL if that also has none.
                if (url == null) {
                    BrandingInfo binfo = _brandConfig != null ? _brandConfig.getBrinfoXmlObject() : null;
                    Image masterImage = binfo != null ? binfo.getMasterImage() : null;
                    url = masterImage != null ? masterImage.getImageURL() + "&width=" + (width * 2) + "&height=" + (height * 2) : "";
                }
                new AQuery(this).id(R.id.headerImage).image(url, true, true);
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
            // Fall back to the home brand when the response could not be parsed
            if (_brandConfig == null) {
                // If parsing failed before the local branding was built, the home brand is used,
                // so the code after the catch always has a branding object to read.
                _brandConfig = this._brandConfig;
            }
            findViewById(R.id.agentPhotoLayout).setVisibility(View.GONE);
            topPannel = findViewById(R.id.brandingHeaderLayout);
            topPannel.setVisibility(View.VISIBLE);
            int height = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_height);
            int width = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_width);
            ImageView iv = (ImageView) topPannel.findViewById(R.id.headerImage);
            iv.getLayoutParams().width = width;
            iv.getLayoutParams().height = height;
            iv.setImageBitmap(_brandConfig.getHeaderImage());
        }
        Button contactBtn = (Button) topPannel.findViewById(R.id.contact);
        Button emailBtn = (Button) topPannel.findViewById(R.id.email);
        Button textBtn = (Button) topPannel.findViewById(R.id.text);
        contactBtn.setTextColor(_brandConfig.getTextColor2());
        emailBtn.setTextColor(_brandConfig.getTextColor2());
        textBtn.setTextColor(_brandConfig.getTextColor2());
        // Unlike updateFlyoutHeader, the box style here follows backgroundColor2, not the header
        // colour.
        if (ProjectUtil.isDarkColor(_brandConfig.getBackgroundColor2())) {
            topPannel.findViewById(R.id.contactLayout).setBackgroundResource(R.drawable.white_box);
            topPannel.findViewById(R.id.emailLayout).setBackgroundResource(R.drawable.white_box);
            topPannel.findViewById(R.id.textLayout).setBackgroundResource(R.drawable.white_box);
        } else {
            topPannel.findViewById(R.id.contactLayout).setBackgroundResource(R.drawable.black_box);
            topPannel.findViewById(R.id.emailLayout).setBackgroundResource(R.drawable.black_box);
            topPannel.findViewById(R.id.textLayout).setBackgroundResource(R.drawable.black_box);
        }
        // phone may still hold the value parsed before an exception; only a null phone falls back
        // to the brand number.
        if (phone == null) {            
            phone = _brandConfig.getBrandNumber();
        }
        topPannel.findViewById(R.id.contactLayout).setVisibility(phone != null && phone.length() > 0? View.VISIBLE : View.GONE);
        if (_brandConfig.getBrandLevel() == 4 && "true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("AGENT_CONTACT_SMS")) && phone != null && phone.length() > 0) {
            topPannel.findViewById(R.id.textLayout).setVisibility(View.VISIBLE);
        } else {
            topPannel.findViewById(R.id.textLayout).setVisibility(View.GONE);
        }
        // Stored on the header view so onContact uses the lead's branding, or the home brand after
        // a failure, instead of the field.
        view.setTag(_brandConfig);
    }

    /**
     * Resolves which branding to contact: the drawer header's tag if it holds a
     * BrandingInformation, otherwise the home brand. It then dispatches on the clicked view's id:
     * call, email or text. Any other id, including a null view, opens the general contact dialog.
     */
    public void onContact(View v) {
        int clickedId = v != null ? v.getId() : View.NO_ID;        
        Object o = findViewById(R.id.home_left_drawer_header).getTag();        
        BrandingInformation binfo = (BrandingInformation) ((o != null && o instanceof BrandingInformation)?o: this._brandConfig);
        ContactInfo cinfo = binfo!=null?binfo.getContactInfo():null;
        String contactNumber = cinfo != null ? cinfo.getPhone() : null;
        // A missing contact phone falls back to the brand number, the same rule the header uses to
        // decide whether the call row is visible.
        if(contactNumber == null){
            contactNumber = binfo.getBrandNumber();
        }        
        if (clickedId == R.id.contact) {
            ProjectUtil.doPhoneCall(contactNumber, null, HomeScreen5.this, binfo, "F");
        } else if (clickedId == R.id.email) {
            ProjectUtil.emailRealtor(this, null, "etype=I", binfo.getEmail(), "0", binfo, "F");
        } else if (clickedId == R.id.text) {
            ProjectUtil.textRealtor(this, "etype=I", null, binfo, "F");
        } else {
            ProjectUtil.displayContactDialog(this, binfo, null, "etype=I", "F");
        }
    }

    /**
     * The TimerTask runs on the timer's thread, so it posts its work to the UI thread before
     * touching the gallery.
     */
    private void setupScroll(int initialdelay) {
        TimerTask tt = new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        final Gallery g = (Gallery) findViewById(R.id.propGallery);
                        int pos = g.getSelectedItemPosition();
                        // At or past the last place it wraps to 0; otherwise a simulated
                        // right-arrow key moves to the next item with the gallery's own animation.
                        // With 5 places, positions 0 to 3 advance and 4 wraps. With null results
                        // the bound is -1, so every tick selects 0.
                        if (pos >= ((results != null) ? results.getTotalPlaces() : 0) - 1) {
                            g.setSelection(0);
                        } else
                            g.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                    }
                });
            }
        };
        // If a timer already exists, the new task is dropped unscheduled. This is why repeated
        // calls from onResume and getNextPage keep a single 3000 ms cadence.
        if (scroll == null) {
            scroll = new Timer();
            scroll.scheduleAtFixedRate(tt, initialdelay, 3000);
        }
    }

    /**
     * A cancelled java.util.Timer cannot take new tasks, so the field is cleared to let
     * setupScroll build a fresh one later.
     */
    private void stopScroll() {
        if (scroll != null) {
            scroll.cancel();
            scroll = null;
        }
    }

    public void closeMenu(View v) {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
    }

    /**
     * Stops auto-scroll first so the selection cannot move before the selected place is opened.
     */
    public void showDetails(View v) {
        stopScroll();
        Gallery gal = (Gallery) findViewById(R.id.propGallery);
        handleItemSelect(gal.getSelectedItemPosition());
    }

    public void openMenu(View v) {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * Positions at or beyond the total place count are ignored. A place that needsData is filled
     * in by forwardFill inside a SearchRunnable, and details open when it finishes loading. Other
     * places open at once.
     */
    protected void handleItemSelect(int position) {
        if (position < results.getTotalPlaces()) {
            final AbstractPlace p = results.getPlace(position);
            CrashReporter.logCrashLyticsLog("Details : Selected Listing:"+p.getAddress());
            if (p != null && p.needsData()) {
                SearchRunnable sr = new SearchRunnable(this, 1, "Retrieving information...", false) {

                    @Override
                    protected void doneLoading() {
                        showDetails(position, p);
                    }

                    @Override
                    protected void doSearch() {
                        p.forwardFill();
                    }
                };
                sr.go();
            } else if (p != null) {
                showDetails(position, p);
            }
        }
    }

    /**
     * Hands data to the next screen through DataDictionary and passes the key as "chacheParam"
     * with the position. A Property opens ResultDetail over the whole results; any other place is
     * stored alone and opens AdvancedUIPropertyList.
     */
    public void showDetails(int position, AbstractPlace p) {
        FlurryLogger.logFlurryEvent("01- Dynamic Interactive Window", "Selected", "Details");
        if (p instanceof Property) {
            DataDictionary.getInstance().putData("searchresults", results);
            Map<String, Object> extras = new HashMap<String, Object>();
            extras.put("searchpos", position);
            extras.put("chacheParam", "searchresults");
            ProjectUtil.sendIntentWithFilters(this, "ResultDetail", extras, false);
        } else {
            DataDictionary.getInstance().putData("locationlist", p);
            Map<String, Object> extras = new HashMap<String, Object>();
            extras.put("searchpos", position);
            extras.put("chacheParam", "locationlist");
            ProjectUtil.sendIntentWithFilters(this, "AdvancedUIPropertyList", extras, false);
        }
    }

    /**
     * Tapping the header bar opens the contact dialog for the home brand.
     */
    protected void addHeaderBar() {
        ViewGroup hdr = (ViewGroup) findViewById(R.id.homeHeader);
        setHeaderImage(hdr);
        hdr.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ProjectUtil.displayContactDialog(HomeScreen5.this, _brandConfig, null, "etype=I", "M");
            }
        });

    }

    /**
     * Uses the brand's header bitmap when there is one, otherwise decodes R.drawable.login_header.
     * Nothing happens when the header group or brand is null.
     */
    protected void setHeaderImage(ViewGroup hdr) {
        if (hdr != null && _brandConfig != null) {
            Bitmap headerImage = _brandConfig.getHeaderImage();
            BitmapDrawable headerDrawable = headerImage != null ? new BitmapDrawable(getResources(), headerImage) : null;
            if (headerDrawable == null) {
                headerDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.login_header));
            }
            if (headerDrawable != null) {
                ImageView iv = (ImageView) hdr.findViewById(R.id.headerimage);
                iv.setImageDrawable(headerDrawable);
            }
        }
    }

    /**
     * Creates the search runnable on first use. doSearch picks a location, requests the next page
     * into results and does nothing without a location, so results can stay null until a GPS
     * update. doneLoading binds the gallery when results hold places without error; otherwise it
     * hides the gallery and its buttons.
     */
    private void getNextPage() {
        if (searchThread == null) {
            searchThread = new SearchRunnable(this, 2, "", false) {
                @Override
                protected void doneLoading() {
                    if (results != null && !results.isError() && results.getTotalPlaces() > 0) {
                        final Gallery gal = (Gallery) findViewById(R.id.propGallery);
                        int currentPos = gal.getSelectedItemPosition();
                        findViewById(R.id.showInMap).setVisibility(View.VISIBLE);
                        findViewById(R.id.showInList).setVisibility(View.VISIBLE);
                        ga = new SAListingsAdapter(results, _brandConfig, HomeScreen5.this, R.layout.home_location_item_v2) {
                            protected void populateLayout(int position, View convertView, AQuery aq) {
                                super.populateLayout(position, convertView, aq);
                                View openHouseLayout = convertView.findViewById(R.id.openHouseLayout);
                                View courtesyLayout = convertView.findViewById(R.id.courtesyLayout);
                                convertView.findViewById(R.id.ResultThumbnail).getLayoutParams().height = (int) getResources().getDimension(R.dimen.home_search_list_thumb_height);
                                openHouseLayout.setVisibility(View.GONE);
                                courtesyLayout.setVisibility(View.GONE);
                            }
                        };
                        gal.setAdapter(ga);
                        gal.setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                handleItemSelect(position);
                            }

                        });
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                        gal.setVisibility(View.VISIBLE);
                        findViewById(R.id.propGalleryLayout).setBackgroundResource(android.R.color.transparent);
                        // Position 0 is already the default after setAdapter, so only a later
                        // position needs restoring.
                        if (currentPos > 0) {
                            gal.setSelection(currentPos);
                        }
                        setupScroll(5 * 1000);
                        gal.setOnTouchListener(new OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                stopScroll();
                                return false;
                            }
                        });
                    } else {
                        findViewById(R.id.showInMap).setVisibility(View.GONE);
                        findViewById(R.id.showInList).setVisibility(View.GONE);
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                        findViewById(R.id.propGallery).setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                protected void doSearch() {
                    if (curentLocation == null)
                        curentLocation = gpsManager != null ? gpsManager.getBestLastKnownLocation(HomeScreen5.this) : null;
                    if (curentLocation != null) {
                        int page = 0;
                        // The first call starts at page 0 with a new PlaceResults. Later calls ask
                        // for the page after the current one; for example, current page 2 requests
                        // page 3 into the same results object.
                        if (results == null) {
                            results = new PlaceResults();
                        } else {
                            page = results.getCurrentPage() + 1;
                        }
                        _server.search(16, page, results, resultsPerPage);
                    }
                }
            };
        }
        // go is skipped while a search is running, so overlapping triggers from onResume and
        // onGPSUpdate do not start a second run.
        if (searchThread != null && !searchThread.isRunning()) {
            searchThread.go();
        }
    }

    /**
     * Shares results through DataDictionary and opens CombinedResultScreen at the tapped position
     * with defaultView 0. showInMap below is identical apart from defaultView 2.
     * FLAG_ACTIVITY_CLEAR_TOP makes an existing instance of that screen in the task come forward,
     * with the activities above it closed.
     */
    protected void showInList(int initialPos) {
        if (results != null) {
            AbstractPlace p = results.getPlace(initialPos);
            CrashReporter.logCrashLyticsLog("Map : Selected Listing:"+p.getAddress());
            DataDictionary.getInstance().putData("searchresults", results);
            Map<String, Object> extras = new HashMap<String, Object>();
            extras.put("defaultView", 0);
            extras.put("searchtype", 0);
            extras.put("position", initialPos);
            extras.put("chacheParam", "searchresults");
            Intent nextAction = ProjectUtil.getIntentForFilterString(HomeScreen5.this, "CombinedResultScreen", extras);
            nextAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(nextAction);
        }
    }
    
    protected void showInMap(int initialPos) {
        if (results != null) {
            AbstractPlace p = results.getPlace(initialPos);
            CrashReporter.logCrashLyticsLog("Map : Selected Listing:"+p.getAddress());
            DataDictionary.getInstance().putData("searchresults", results);
            Map<String, Object> extras = new HashMap<String, Object>();
            extras.put("defaultView", 2);
            extras.put("searchtype", 0);
            extras.put("position", initialPos);
            extras.put("chacheParam", "searchresults");
            Intent nextAction = ProjectUtil.getIntentForFilterString(HomeScreen5.this, "CombinedResultScreen", extras);
            nextAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(nextAction);
        }
    }
    
    /**
     * Set when a level-1 header could not request lead info for lack of a location. onGPSUpdate
     * reruns updateFlyoutHeader once and clears it.
     */
    private boolean headerIncomplete = false;

    /**
     * Stopping the timer here keeps ticks from posting gallery moves while the screen is not in
     * front; onResume starts it again when it rebinds.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopScroll();
    }

    /**
     * A first location fix starts the initial search if none has produced results, and completes a
     * pending level-1 header.
     */
    @Override
    public void onGPSUpdate(Location location) {
        super.onGPSUpdate(location);
        if (results == null) {
            getNextPage();
        }
        if (headerIncomplete) {
            updateFlyoutHeader();
            headerIncomplete = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Loads the refine settings with their country list only once, since the inherited field is
     * then kept. The country dialog is built after loading finishes.
     */
    public void onCountryClick(View v) {
        SearchRunnable sr = new SearchRunnable(this, 1, "Loading Countries...", false) {
            @Override
            protected void doneLoading() {
                setupCountrySelection();
            }
            @Override
            protected void doSearch() {
                if (refineSettings == null) {
                    refineSettings = _server.getAdvancedSettingsWithCountryList(null).getRefineSettings();                    
                }
            }
        };
        sr.go();
    }

    /**
     * Caches resources because the country row views use its display density for padding. The city
     * spinner's touches go to SpinnerClicked, and its shown text is forced to black on each
     * selection.
     */
    protected void setupCountrySelection() {
        resources = getResources();
        if (refineSettings != null) {
            CountryList cl = refineSettings.getCountryList();
            List<Country> countryList = cl!=null? cl.getCountryList():null;
            if (countryList != null) {
                findViewById(R.id.citySpinner).setOnTouchListener(new SpinnerClicked());
                ((Spinner) findViewById(R.id.citySpinner)).setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // A Spinner's child 0 is the view showing the current selection, and it
                        // can be null before layout, hence the check.
                        TextView selectedText = (TextView) parent.getChildAt(0);
                        if (selectedText != null) {
                            selectedText.setTextColor(Color.BLACK);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // The title is "Select " plus the list label; for example, a label "Region" gives
                // "Select Region".
                displayCountrySelection("Select " + refineSettings.getCountryList().getLabel(), countryList);
            }
        }
    }

    /**
     * On a down touch, the spinner's tag decides which dialog opens. A ProvinceStateList opens the
     * province dialog, a List opens the city dialog, and no tag reloads countries. Each of these
     * consumes the touch so the spinner does not handle it. An unexpected tag type is logged and
     * passed on. Other touch actions always pass through.
     */
    public class SpinnerClicked implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Object o = v.getTag();
                if (o instanceof ProvinceStateList) {
                    showProvinceList((ProvinceStateList) o);
                    return true;
                } else if (o instanceof List) {
                    callCityList((List) o);
                    return true;
                } else if (o == null) {
                    onCountryClick(null);
                    return true;
                } else {
                    Log.i(TAG, "Un expected Data " + o);
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * A null list just clears the spinner. Otherwise it shows a non-cancelable dialog of province
     * names. Cancel re-enables the spinner with a single "Select Province" entry. Picking a
     * province records its code and chains into that province's city dialog, which does nothing if
     * the city list is null.
     */
    protected void showProvinceList(ProvinceStateList provinceStateList) {
        if (provinceStateList == null) {
            ((Spinner) findViewById(R.id.citySpinner)).setAdapter(null);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        builder.setTitle("Select " + provinceStateList.getLabel());
        final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                citySpinner.setEnabled(true);
                List<String> l = new ArrayList<String>();
                l.add("Select Province");
                SearchableAdapter ad = new SearchableAdapter(HomeScreen5.this, l);
                citySpinner.setAdapter(ad);
            }
        });
        final List<ProvienceState> data = provinceStateList.getProvienceList();
        ArrayAdapter<ProvienceState> adapter = new ArrayAdapter<ProvienceState>(this, android.R.layout.select_dialog_item,
                android.R.id.text1, data) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setText(data.get(position).getName());
                return v;
            }
        };
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Keyed by the province list's own name, so list name N and a chosen code C store
                // N mapped to C in serverInputs.
                serverInputs.put(provinceStateList.getName(), data.get(which).getCode());
                dialog.dismiss();
                callCityList(data.get(which).getCityList());
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows a searchable, non-cancelable city picker and makes the same adapter back both the
     * dialog list and the city spinner, so list positions match spinner positions even while
     * filtered. A null list shows nothing.
     */
    protected void callCityList(final List<String> cityList) {
        if (cityList != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
            View v = View.inflate(this, R.layout.city_list_dialague, null);
            ListView lv = (ListView) v.findViewById(R.id.list);
            v.findViewById(R.id.list).setBackgroundColor(_brandConfig.getBackgroundColor());
            ((TextView) v.findViewById(R.id.searchBox)).setHintTextColor(_brandConfig.getHeaderColor());
            v.findViewById(R.id.titleLayout).setBackgroundColor(0xff9e9e9e);
            ((TextView) v.findViewById(R.id.title)).setTextColor(_brandConfig.getHeaderTextColor());
            ((TextView) v.findViewById(R.id.title)).setTypeface(null, Typeface.BOLD);
            lv.setCacheColorHint(Color.TRANSPARENT);
            lv.setBackgroundColor(Color.WHITE);
            // The list is copied before "Select City" is inserted at index 0. The caller's list,
            // which becomes the spinner's tag, stays without the placeholder, while position 0 in
            // the adapter is the placeholder.
            ArrayList<String> l = new ArrayList<String>(cityList);
            l.add(0, "Select City");
            final SearchableAdapter adapter = new SearchableAdapter(this, l);
            EditText ac = (EditText) v.findViewById(R.id.searchBox);
            ac.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each edit re-filters the shared adapter with the typed text in upper case.
                    adapter.getFilter().filter(s.toString().toUpperCase());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            ac.setSingleLine();
            ac.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
            builder.setInverseBackgroundForced(true);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    citySpinner.setEnabled(true);
                }
            });
            citySpinner.setAdapter(adapter);
            // The raw city list as tag makes SpinnerClicked reopen this city dialog on the next
            // tap.
            citySpinner.setTag(cityList);
            lv.setAdapter(adapter);
            builder.setView(v);
            final AlertDialog alert = builder.create();
            lv.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                    alert.dismiss();
                    // which is a position in the shared, possibly filtered adapter, so selecting
                    // it on the spinner picks the same city. The placeholder at position 0 removes
                    // any stored city instead of saving it.
                    citySpinner.setSelection(which);
                    String selectedCity = citySpinner.getSelectedItem().toString();
                    if (!"Select City".equals(selectedCity)) {
                        serverInputs.put("city", citySpinner.getSelectedItem().toString());
                    } else {
                        serverInputs.remove("city");
                    }
                }
            });
            alert.show();
            // Let the dialog's search box take focus and show the keyboard
            alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Lists countries with their flags. Choosing one records its code under the country list's
     * name, puts the scaled flag on the selector and switches the search mode. A non-US code hides
     * the address field and voice input, then opens the province dialog if provinces exist, or
     * else the city dialog. US restores the address field and voice input and hides the spinner.
     */
    public void displayCountrySelection(String title, final List<Country> data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        builder.setTitle(title);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton("Cancel", null);
        ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(this, android.R.layout.select_dialog_item,
                android.R.id.text1, data) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // add a drawable:
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setText(data.get(position).getName());
                // The flag asset name is the lower-cased code plus ".png". For example, code "CA"
                // becomes "ca.png", read from assets/flags/ca.png. A missing file leaves the row
                // without an icon.
                String flagFile = data.get(position).getCode() + ".png";
                Bitmap bmp = getBitmapFromAsset(flagFile.toLowerCase());
                if (bmp != null) {
                    Drawable d = new BitmapDrawable(getResources(), bmp);
                    d.setBounds(0, 0, ProjectUtil.getPixels(60), ProjectUtil.getPixels(60));
                    tv.setCompoundDrawables(d, null, null, null);
                }
                // Converts 25 dp to pixels, rounding to the nearest whole pixel; at density 2.0,
                // 25 * 2.0 + 0.5 = 50.5, which truncates to 50 px.
                int paddingPx = (int) (25 * resources.getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(paddingPx);
                return v;
            }
        };
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                countryCode = data.get(which).getCode();
                serverInputs.put(HomeScreen5.this.refineSettings.getCountryList().getName(), countryCode);
                ImageView iv = (ImageView) findViewById(R.id.countrySelect);
                String flagFile = data.get(which).getCode() + ".png";
                Bitmap bmp = getBitmapFromAsset(flagFile.toLowerCase());
                if (bmp != null) {
                    bmp = Bitmap.createScaledBitmap(bmp, ProjectUtil.getPixels(60), ProjectUtil.getPixels(60), true);
                    iv.setImageBitmap(bmp);
                }
                dialog.dismiss();
                if(countryCode != null && "US".equals(countryCode) == false){
                    findViewById(R.id.search).setVisibility(View.VISIBLE);
                    findViewById(R.id.voiceReco).setVisibility(View.GONE);
                    findViewById(R.id.addressField).setVisibility(View.GONE);
                    ProvinceStateList provinceStates = data.get(which).getProvinceStateList();
                    List<String> cities = data.get(which).getCityList();
                    // Provinces take precedence: cities come from the province dialog's selection,
                    // and the country-level city list is used only when there are no provinces.
                    if(provinceStates != null && provinceStates.getProvienceList().size() > 0){
                        provinceParam = provinceStates.getName();
                        showProvinceList(provinceStates);
                        View spinner = findViewById(R.id.citySpinner);
                        spinner.setVisibility(View.VISIBLE);
                        // The tag lets SpinnerClicked reopen the province dialog when the spinner
                        // is tapped later.
                        spinner.setTag(data.get(which).getProvinceStateList());
                    }  else if(cities != null && cities.size() > 0){
                        callCityList(cities);
                        View spinner = findViewById(R.id.citySpinner);
                        spinner.setVisibility(View.VISIBLE);
                        spinner.setTag(cities);
                    }
                } else{
                    TextView tv = ((TextView) findViewById(R.id.addressField));
                    tv.setText("");
                    tv.setVisibility(View.VISIBLE);
                    findViewById(R.id.citySpinner).setVisibility(View.GONE);
                    findViewById(R.id.voiceReco).setVisibility(View.VISIBLE);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads a bitmap from the assets "flags" folder. A missing asset throws IOException, which is
     * caught and returned as null, so callers simply skip the flag.
     */
    private Bitmap getBitmapFromAsset(String strName) {
        AssetManager assetManager = getAssets();
        Bitmap bitmap= null;
        try {
            InputStream istr = assetManager.open("flags/" + strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }
    
    /**
     * Handles drawer list taps. It takes the MenuItem from the row tag set in populateView, logs
     * the press under the hamburger-menu analytics category, and dispatches through the same
     * onClickActionWithoutLog path as grid cells, which log under "01-Grid Menu".
     */
    class MenuAction implements OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MenuItem menuData = (MenuItem) view.getTag();
            String menuLabel = menuData.getName();
            FlurryLogger.logFlurryEvent("01-Hamburger Menu", "Menu Items", menuLabel);
            CrashReporter.logCrashLyticsLog("Menu Icon:"+menuLabel+" pressed.");
            onClickActionWithoutLog(menuData, menuLabel);
            
        }
        
    }
}
