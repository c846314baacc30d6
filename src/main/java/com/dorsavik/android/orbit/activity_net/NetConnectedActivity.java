/*
 * Shows a short run of instruction pages for one tracker product, chosen by the product-type
 * intent extra: find the phone, find the product, take a selfie, and pick a category. Ten parallel
 * resource tables are indexed by productIndex, so each page takes its title, text and image from
 * the same slot. doClick works out which page is showing by comparing the title text with each
 * table's title. It then either shows the next page or ends the activity. On the category page it
 * posts a "request change category" MessageEvent, carrying the mac and the chosen category, on the
 * default EventBus before finishing.
 */
package com.dorsavik.android.orbit.activity_net;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.utility.MessageEvent;
import com.webianks.library.scroll_choice.ScrollChoice;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * onCreate always opens on the find-phone page, and each press of continue moves one page on. Any
 * page can also end the activity through the back view.
 */
public class NetConnectedActivity extends BaseActivity {

    /**
     * Slot order follows getProductIndex: 0 Key (and any unknown type), 1 Wallet, 2 Card, 3
     * Glasses, 4 Stick-On, 5 PowerBank, 6 Protect, 7 Lighter, 8 STC Tracker, 9 Renault Finder. All
     * ten tables must keep this length and order, or lookups show another product's page or throw.
     */
    private static final int[] findTitles = new int[] {
            R.string.key_find_title,
            R.string.wallet_find_title,
            R.string.card_find_title,
            R.string.glasses_find_title,
            R.string.stick_on_find_title,
            R.string.powerbank_find_title,
            R.string.key_find_title,
            R.string.stdupon_lighter_connected,
            R.string.key_find_title,
            R.string.key_find_title
    };

    /**
     * doClick compares only titles, so a product may share text resources with Key (slots 6 to 9)
     * without changing which page is detected.
     */
    private static final int[] findTexts = new int[] {
            R.string.key_find_txt,
            R.string.wallet_find_txt,
            R.string.card_find_txt,
            R.string.glasses_find_txt,
            R.string.stick_on_find_txt,
            R.string.powerbank_find_txt,
            R.string.key_find_txt,
            R.string.lighter_find_txt,
            R.string.stctracker_find_txt,
            R.string.renault_find_txt
    };

    /**
     * Each id here is passed to getFindMarginStart and getFindMarginEnd, whose switch cases pick
     * the margins for that image.
     */
    private static final int[] findImages = new int[] {
            R.drawable.phone_find_key,
            R.drawable.phone_find_wallet,
            R.drawable.phone_find_card,
            R.drawable.phone_find_glasses,
            R.drawable.phone_find_stick_on,
            R.drawable.phone_find_powerbank,
            R.drawable.phone_find_key,
            R.drawable.phone_find_lighter,
            R.drawable.phone_find_stctracker,
            R.drawable.phone_find_stctracker
    };

    /**
     * For every product, this title must differ from its find, find-phone and category titles, or
     * doClick takes the wrong branch.
     */
    private static final int[] selfieTitles = new int[] {
            R.string.key_how_to_take_selfie_title,
            R.string.wallet_how_to_take_selfie_title,
            R.string.card_how_to_take_selfie_title,
            R.string.glasses_how_to_take_selfie_title,
            R.string.stick_on_how_to_take_selfie_title,
            R.string.powerbank_how_to_take_selfie_title,
            R.string.key_how_to_take_selfie_title,
            R.string.key_how_to_take_selfie_title,
            R.string.key_how_to_take_selfie_title,
            R.string.key_how_to_take_selfie_title
    };

    private static final int[] selfieTexts = new int[] {
            R.string.key_take_selfie_txt,
            R.string.wallet_take_selfie_txt,
            R.string.card_take_selfie_txt,
            R.string.glasses_take_selfie_txt,
            R.string.stick_on_take_selfie_txt,
            R.string.powerbank_take_selfie_txt,
            R.string.key_take_selfie_txt,
            R.string.key_take_selfie_txt,
            R.string.key_take_selfie_txt,
            R.string.key_take_selfie_txt
    };

    /**
     * Only PowerBank (slot 5) uses how_it_works, and getSelfieMargin* widen the margins for that
     * image alone.
     */
    private static final int[] selfieImages = new int[] {
            R.drawable.takeselfie,
            R.drawable.takeselfie,
            R.drawable.takeselfie,
            R.drawable.takeselfie,
            R.drawable.takeselfie,
            R.drawable.how_it_works,
            R.drawable.takeselfie,
            R.drawable.takeselfie,
            R.drawable.takeselfie,
            R.drawable.takeselfie
    };

    /**
     * doClick checks this title before the others, because it identifies the first page shown
     * after onCreate.
     */
    private static final int[] findPhoneTitles = new int[] {
            R.string.key_find_phone_title,
            R.string.wallet_find_phone_title,
            R.string.card_find_phone_title,
            R.string.glasses_find_phone_title,
            R.string.stick_on_find_phone_title,
            R.string.powerbank_find_phone_title,
            R.string.key_find_phone_title,
            R.string.key_find_phone_title,
            R.string.key_find_phone_title,
            R.string.key_find_phone_title
    };

    /**
     * showFindPhone tests the PowerBank entry of this table by value to restore the normal layout.
     */
    private static final int[] findPhoneTexts = new int[] {
            R.string.key_find_phone_txt,
            R.string.wallet_find_phone_txt,
            R.string.card_find_phone_txt,
            R.string.glasses_find_phone_txt,
            R.string.stick_on_find_phone_txt,
            R.string.powerbank_find_phone_txt,
            R.string.key_find_phone_txt,
            R.string.key_find_phone_txt,
            R.string.stctracker_find_phone_txt,
            R.string.renault_find_phone_txt
    };

    /**
     * Read only by the non-Lighter branch of showFindPhone, for the image and its margins.
     */
    private static final int[] findPhoneImages = new int[] {
            R.drawable.key_find_phone,
            R.drawable.wallet_find_phone,
            R.drawable.card_find_phone,
            R.drawable.glasses_find_phone,
            R.drawable.stick_on_find_phone,
            R.drawable.powerbank_find_phone,
            R.drawable.key_find_phone,
            R.drawable.key_find_phone,
            R.drawable.stctracker_find_phone,
            R.drawable.stctracker_find_phone
    };

    /**
     * Every slot holds the same resources, so the category page looks the same whatever the
     * product.
     */
    private static final int[] categorySelectTitles = new int[] {
            R.string.category_select,
            R.string.category_select,
            R.string.category_select,
            R.string.category_select,
            R.string.category_select,
            R.string.category_select,
            R.string.category_select,
            R.string.category_select,
            R.string.category_select,
            R.string.category_select,
    };

    private static final int[] categorySelectDescriptions = new int[] {
            R.string.category_select_descript,
            R.string.category_select_descript,
            R.string.category_select_descript,
            R.string.category_select_descript,
            R.string.category_select_descript,
            R.string.category_select_descript,
            R.string.category_select_descript,
            R.string.category_select_descript,
            R.string.category_select_descript,
            R.string.category_select_descript,
    };

    private TextView titleText;
    private TextView descText;
    private ImageView productImage;
    private GifImageView gifImage;
    /**
     * Both the margins and the layout parameters are read in onCreate, before any page changes
     * them. They come from the image's layout parameters as they were first inflated.
     */
    private ViewGroup.MarginLayoutParams defaultParams;
    /**
     * Each page sets this to the same object as defaultParams, so margin changes also land on
     * defaultParams. The plain integers below keep the original values for later pages to build
     * on.
     */
    private ViewGroup.MarginLayoutParams imageParams;
    private int defaultMarginStart;
    private int defaultMarginEnd;
    /**
     * Index into the ten tables, fixed in onCreate from the product-type extra.
     */
    private int productIndex;

    private Button continueButton;
    private String productType;
    private LinearLayout productImgLayout;
    private RelativeLayout productImg2Layout;
    private LinearLayout msgTextLayout;

    private ScrollChoice scrollChoice;
    /**
     * mac and category come from intent extras. selectedCategory starts as category and follows
     * the scroll picker.
     */
    private String mac;
    private String category;
    private String selectedCategory;

    /**
     * Nine vertical weights for the PowerBank selfie rows, in layout order from
     * netconnected_powerbank_null to msg4. getWeight picks a set by device type. The default set
     * sums to 11.0, so the last row gets 2.8 of those 11 parts and the first row gets 1.3.
     */
    private float[] defaultWeights = new float[]{1.3f, 0.6f, 1.4f, 0.7f, 1.4f, 0.7f, 1.1f, 1.0f, 2.8f};
    private float[] samsung950Weights = new float[]{1.9f, 0.5f, 1.4f, 0.5f, 1.4f, 0.5f, 1.2f, 0.6f, 3f};
    private float[] googleWeights = new float[]{1.1f, 0.6f, 1.4f, 0.9f, 1.4f, 0.8f, 1.1f, 1.3f, 2.4f};

    /**
     * Returns 1 for a Samsung whose model contains "950" and 0 for any other Samsung or a
     * non-Google brand. For Google it returns 2 if the model contains "5" or "6" and 3 otherwise.
     * For example, "Pixel 6" gives 2 and "Pixel 3" gives 3.
     */
    private int getDeviceBrandType() {
        String brand = Build.BRAND;
        String model = Build.MODEL;
        int sdkVersion = Build.VERSION.SDK_INT;
        String osVersion = android.os.Build.VERSION.RELEASE;
        String manufacturer =  Build.MANUFACTURER;
        StringBuilder sb = new StringBuilder();
        sb.append(" checkMobileBrand brand:").append(brand).append(",").append(sdkVersion).append(",").append(model).
                append(",").append(osVersion);
        // A Samsung device matches on either the brand or the manufacturer. Both are lower-cased
        // before comparing, so case in the build strings does not matter.
        if (brand.toLowerCase().equals("samsung") || manufacturer.toLowerCase().contains("samsung")){
            return model.contains("950") ? 1 : 0;
        } else if(brand.toLowerCase().equals("google")) {
            // The "6P" test is already covered by the "6" test, so any model containing a 6 gives
            // 2.
            return model.contains("5") || model.contains("6P") || model.contains("6") ? 2 : 3;
        }
        return 0;
    }

    /**
     * index must be 0 to 8, the length of each weight set. The device type is read again on each
     * call, and showTakeSelfie makes nine calls.
     */
    private float getWeight(int index) {
        float weight = 0;
        switch (getDeviceBrandType()) {
            case 1:
                weight = samsung950Weights[index];
                break;
            case 2:
            // Types 2 and 3 share a set, so every Google device gets googleWeights. Types 0 and
            // any other value fall to defaultWeights.
            case  3:
                weight = googleWeights[index];
                break;

            default:
                weight = defaultWeights[index];
        }
        return weight;
    }

    /**
     * Exact, case-sensitive match on the extra's string. A null or unrecognised type gives 0, so
     * it shows the Key pages.
     */
    private final int getProductIndex(final String productType) {
        if ("Wallet".equals(productType)) {
            return 1;
        } else if ("Card".equals(productType)) {
            return 2;
        } else if ("Glasses".equals(productType)) {
            return 3;
        } else if ("Stick-On".equals(productType)) {
            return 4;
        } else if ("PowerBank".equals(productType)) {
            return 5;
        } else if ("Protect".equals(productType)) {
            return 6;
        } else if ("Lighter".equals(productType)) {
            return 7;
        } else if ("STC Tracker".equals(productType)) {
            return 8;
        } else if ("Renault Finder".equals(productType)) {
            return 9;
        } else {
            return 0;
        }
    }

    /**
     * Hides both images and shows the scroll picker with the text block. It also shows the main
     * image layout and hides the PowerBank alternate layout, so the picker is visible even after
     * the selfie page switched layouts.
     */
    private final void showCategorySelect() {
        // runOnUiThread runs the block at once when called from the UI thread, as it is from
        // onCreate and doClick. So the view changes are done before the caller's next line, such
        // as a button text change.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gifImage.setVisibility(View.GONE);
                productImage.setVisibility(View.GONE);
                titleText.setText(getResources().getString(categorySelectTitles[productIndex]));
                descText.setText(getResources().getString(categorySelectDescriptions[productIndex]));
                scrollChoice.setVisibility(View.VISIBLE);
                msgTextLayout.setVisibility(View.VISIBLE);
                productImgLayout.setVisibility(View.VISIBLE);
                productImg2Layout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the find-product page, whose title is the marker doClick uses to move on to the selfie
     * or category page.
     */
    private final void showFindProduct() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gifImage.setVisibility(View.GONE);
                titleText.setText(getResources().getString(findTitles[productIndex]));
                descText.setText(getResources().getString(findTexts[productIndex]));
                // Both margins depend on the image id. For example, the stick-on image gets start
                // 0 and end twice defaultMarginEnd.
                int marginStart = getFindMarginStart(findImages[productIndex]);
                int marginEnd = getFindMarginEnd(findImages[productIndex]);
                imageParams = defaultParams;
                imageParams.setMarginStart(marginStart);
                imageParams.setMarginEnd(marginEnd);
                productImage.setLayoutParams(imageParams);
                productImage.setImageResource(findImages[productIndex]);
                productImage.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The first page shown. Lighter gets its own layout with the title block hidden, and every
     * other product gets the standard title, text and image.
     */
    private final void showFindPhone() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For PowerBank, this puts back the standard text and image layouts in case the
                // alternate selfie layout is showing.
                if (findPhoneTexts[productIndex] == R.string.powerbank_find_phone_txt) {
                    msgTextLayout.setVisibility(View.VISIBLE);
                    productImgLayout.setVisibility(View.VISIBLE);
                    productImg2Layout.setVisibility(View.GONE);
                }
                // For Lighter, the normal title and message views are hidden and the
                // stdupon_lighter_layout is shown instead. titleText keeps its text, and doClick's
                // Lighter branch relies on that text.
                if ("Lighter".equals(productType)) {
                    msgTextLayout.setVisibility(View.GONE);
                    LinearLayout layout = findViewById(R.id.layout_title_txt);
                    layout.setVisibility(View.GONE);
                    LinearLayout stduponLigherLayout = findViewById(R.id.stdupon_lighter_layout);
                    stduponLigherLayout.setVisibility(View.VISIBLE);
                    // This branch takes its image and margins from findImages (the lighter image
                    // in slot 7), not from findPhoneImages.
                    int marginStart = getFindPhoneMarginStart(findImages[productIndex]);
                    int marginEnd = getFindPhoneMarginEnd(findImages[productIndex]);
                    imageParams = defaultParams;
                    imageParams.setMarginStart(marginStart);
                    imageParams.setMarginEnd(marginEnd);
                    // With no category set, the next press of continue ends the activity, so the
                    // button already reads done.
                    if (category == null || "".equals(category)) {
                        continueButton.setText(R.string.done);
                    }
                    gifImage.setVisibility(View.GONE);
                    productImage.setLayoutParams(imageParams);
                    productImage.setImageResource(findImages[productIndex]);
                    productImage.setVisibility(View.VISIBLE);
                    // Returns early so the shared title and text updates below are skipped for
                    // Lighter.
                    return;
                } else {
                    titleText.setText(getResources().getString(findPhoneTitles[productIndex]));
                    descText.setText(getResources().getString(findPhoneTexts[productIndex]));
                    int marginStart = getFindPhoneMarginStart(findPhoneImages[productIndex]);
                    int marginEnd = getFindPhoneMarginEnd(findPhoneImages[productIndex]);
                    imageParams = defaultParams;
                    imageParams.setMarginStart(marginStart);
                    imageParams.setMarginEnd(marginEnd);
                    // Key shows an animated GIF in place of the still image. The margins are
                    // computed, but the image view's parameters are left unchanged here.
                    if ("Key".equals(productType)) {
                        productImage.setVisibility(View.GONE);
                        gifImage.setVisibility(View.VISIBLE);
                        GifDrawable gifDrawable;
                        try {
                            // Decoding the GIF resource can throw. The exception is only printed,
                            // leaving the GIF view visible but without the new drawable.
                            gifDrawable = new GifDrawable(getResources(), R.drawable.appflash);
                            // Plays the animation 100 times rather than without end.
                            gifDrawable.setLoopCount(100);
                            gifImage.setImageDrawable(gifDrawable);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    } else {
                        gifImage.setVisibility(View.GONE);
                        productImage.setLayoutParams(imageParams);
                        productImage.setImageResource(findPhoneImages[productIndex]);
                        productImage.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * For PowerBank, the standard text and image layouts are swapped for a nine-row alternate
     * layout. Each row gets a weight from getWeight. The title, text and image are then set for
     * every product, including PowerBank.
     */
    private final void showTakeSelfie() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gifImage.setVisibility(View.GONE);
                // Matched by the text resource, not by productType, so any slot holding the
                // PowerBank selfie text would get this layout.
                if (selfieTexts[productIndex] == R.string.powerbank_take_selfie_txt) {
                    msgTextLayout.setVisibility(View.GONE);
                    productImgLayout.setVisibility(View.GONE);
                    productImg2Layout.setVisibility(View.VISIBLE);
                    LinearLayout tmpLayout = findViewById(R.id.netconnected_powerbank_null);
                    // The height is 0, so the height of each row comes only from its weight. Each
                    // row needs a new parameters object because setLayoutParams keeps the one it
                    // is given.
                    LinearLayout.LayoutParams tmpParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    tmpParams.weight = getWeight(0);
                    tmpLayout.setLayoutParams(tmpParams);
                    tmpLayout = findViewById(R.id.netconnected_powerbank_title1);
                    tmpParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    tmpParams.weight = getWeight(1);
                    tmpLayout.setLayoutParams(tmpParams);
                    tmpLayout = findViewById(R.id.netconnected_powerbank_msg1);
                    tmpParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    tmpParams.weight = getWeight(2);
                    tmpLayout.setLayoutParams(tmpParams);
                    tmpLayout = findViewById(R.id.netconnected_powerbank_title2);
                    tmpParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    tmpParams.weight = getWeight(3);
                    tmpLayout.setLayoutParams(tmpParams);
                    tmpLayout = findViewById(R.id.netconnected_powerbank_msg2);
                    tmpParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    tmpParams.weight = getWeight(4);
                    tmpLayout.setLayoutParams(tmpParams);
                    tmpLayout = findViewById(R.id.netconnected_powerbank_title3);
                    tmpParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    tmpParams.weight = getWeight(5);
                    tmpLayout.setLayoutParams(tmpParams);
                    tmpLayout = findViewById(R.id.netconnected_powerbank_msg3);
                    tmpParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    tmpParams.weight = getWeight(6);
                    tmpLayout.setLayoutParams(tmpParams);
                    tmpLayout = findViewById(R.id.netconnected_powerbank_title4);
                    tmpParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    tmpParams.weight = getWeight(7);
                    tmpLayout.setLayoutParams(tmpParams);
                    tmpLayout = findViewById(R.id.netconnected_powerbank_msg4);
                    tmpParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    tmpParams.weight = getWeight(8);
                    tmpLayout.setLayoutParams(tmpParams);
                }
                // These run after the PowerBank block as well, so the selfie title doClick looks
                // for is set in every case.
                titleText.setText(getResources().getString(selfieTitles[productIndex]));
                descText.setText(getResources().getString(selfieTexts[productIndex]));
                int marginStart = getSelfieMarginStart(selfieImages[productIndex]);
                int marginEnd = getSelfieMarginEnd(selfieImages[productIndex]);
                imageParams = defaultParams;
                imageParams.setMarginStart(marginStart);
                imageParams.setMarginEnd(marginEnd);
                productImage.setLayoutParams(imageParams);
                productImage.setImageResource(selfieImages[productIndex]);
                productImage.setVisibility(View.VISIBLE);
            }
        });
    };

    /**
     * how_it_works gets one and a half times the default end margin, using integer division. For
     * example, 15 gives 15 + 7 = 22. Every other image keeps the default.
     */
    final int getSelfieMarginEnd(int drawable) {
        int marginEnd;
        switch (drawable) {
            case R.drawable.how_it_works:
                marginEnd = defaultMarginEnd + defaultMarginEnd / 2;
                break;
            default:
                marginEnd = defaultMarginEnd;
                break;
        }
        return marginEnd;
    }

    /**
     * Same rule as getSelfieMarginEnd, applied to the start margin. For example, 16 gives 16 + 8 =
     * 24.
     */
    final int getSelfieMarginStart(int drawable) {
        int marginStart;
        switch (drawable) {
            case R.drawable.how_it_works:
                marginStart = defaultMarginStart + defaultMarginStart / 2;
                break;
            default:
                marginStart = defaultMarginStart;
                break;
        }
        return marginStart;
    }

    /**
     * Starts at 0, so key, card and any image not listed get no end margin. Stick-on gets twice
     * the default, and the other listed images get the default.
     */
    final int getFindMarginEnd(int drawable) {
        int marginEnd = 0;
        switch (drawable) {
            case R.drawable.phone_find_key:
                break;
            case R.drawable.phone_find_wallet:
                marginEnd = defaultMarginEnd;
                break;
            case R.drawable.phone_find_card:
                break;
            case R.drawable.phone_find_glasses:
                marginEnd = defaultMarginEnd;
                break;
            case R.drawable.phone_find_stick_on:
                marginEnd = defaultMarginEnd * 2;
                break;
            case R.drawable.phone_find_powerbank:
                marginEnd = defaultMarginEnd;
                break;
            case R.drawable.phone_find_stctracker:
                marginEnd = defaultMarginEnd;
                break;
        }
        return marginEnd;
    }

    /**
     * Wallet, glasses, powerbank and stctracker return the default, and stick-on returns 0. Key,
     * card and any image not listed reach the final assignment and get twice the default. For
     * example, 16 becomes 32.
     */
    final int getFindMarginStart(int drawable) {
        int marginStart;
        switch (drawable) {
            case R.drawable.phone_find_key:
                break;
            case R.drawable.phone_find_wallet:
                return defaultMarginStart;
            case R.drawable.phone_find_card:
                marginStart = defaultMarginStart * 2;
                break;
            case R.drawable.phone_find_glasses:
                return defaultMarginStart;
            case R.drawable.phone_find_stick_on:
                return 0;
            case R.drawable.phone_find_powerbank:
                return defaultMarginStart;
            case R.drawable.phone_find_stctracker:
                return defaultMarginStart;
        }
        // Reached after a break or for an image not listed. It overwrites whatever the card case
        // assigned, with the same value.
        marginStart = defaultMarginStart * 2;
        return marginStart;
    }

    /**
     * Every case but wallet_find_orbit returns defaultMarginEnd, which gets twice the default. So
     * that id is the only one that changes the result.
     */
    final int getFindPhoneMarginEnd(int drawable) {
        int marginEnd;
        switch (drawable) {
            case R.drawable.key_find_phone:
                marginEnd = defaultMarginEnd;
                break;
            case R.drawable.wallet_find_orbit:
                marginEnd = defaultMarginEnd * 2;
                break;
            case R.drawable.card_find_phone:
                marginEnd = defaultMarginEnd;
                break;
            case R.drawable.glasses_find_phone:
                marginEnd = defaultMarginEnd;
                break;
            case R.drawable.stick_on_find_phone:
                marginEnd = defaultMarginEnd;
                break;
            case R.drawable.powerbank_find_phone:
                marginEnd = defaultMarginEnd;
                break;
            default:
                marginEnd = defaultMarginEnd;
                break;
        }
        return marginEnd;
    }

    /**
     * Starts at 0. phone_find_wallet and phone_find_stctracker keep 0, and every other id, listed
     * or not, gets defaultMarginStart.
     */
    final int getFindPhoneMarginStart(int drawable) {
        int marginStart = 0;
        switch (drawable) {
            case R.drawable.phone_find_key:
                marginStart = defaultMarginStart;
                break;
            case R.drawable.phone_find_wallet:
                break;
            case R.drawable.phone_find_card:
                marginStart = defaultMarginStart;
                break;
            case R.drawable.phone_find_glasses:
                marginStart = defaultMarginStart;
                break;
            case R.drawable.phone_find_stick_on:
                marginStart = defaultMarginStart;
                break;
            case R.drawable.phone_find_powerbank:
                marginStart = defaultMarginStart;
                break;
            case R.drawable.phone_find_stctracker:
                break;
            default:
                marginStart = defaultMarginStart;
                break;
        }
        return marginStart;
    }

    /**
     * Handles clicks on the back and continue buttons.
     */
    protected void doClick(View view) {
        // The page is known only from the title text, so the branch order decides ties. Outside
        // Lighter the order is find-phone, then find-product, then selfie, then category, and
        // anything else posts and finishes.
        switch(view.getId()) {
            case R.id.netconnected_back:
                finish();
                break;
            case R.id.netconnected_continue:
                // These four title resources for this product are compared below with the text now
                // shown.
                int titleFind = findTitles[productIndex];
                int titleSelfie = selfieTitles[productIndex];
                int titlePhone = findPhoneTitles[productIndex];
                int titleCategory = categorySelectTitles[productIndex];
                String currTitle = titleText.getText().toString();
                // For Lighter the sequence is the lighter layout, then the category page if a
                // category is set, otherwise finish.
                if ("Lighter".equals(productType)) {
                    if (currTitle.equals(getResources().getString(titleCategory))) {
                        // Posts only when the picked category is not the empty string. The
                        // subscriber gets the device mac, the request name and the category name
                        // as the message.
                        if (!"".equals(selectedCategory)) {
                            MessageEvent event = new MessageEvent();
                            event.setMac(mac);
                            event.setRequest("request change category");
                            event.setMessage(selectedCategory);
                            EventBus.getDefault().post(event);
                        }
                        finish();
                    } else if (category != null && !"".equals(category)) {
                        msgTextLayout.setVisibility(View.VISIBLE);
                        LinearLayout layout = findViewById(R.id.layout_title_txt);
                        layout.setVisibility(View.VISIBLE);
                        LinearLayout stduponLigherLayout = findViewById(R.id.stdupon_lighter_layout);
                        stduponLigherLayout.setVisibility(View.GONE);
                        showCategorySelect();
                        continueButton.setText(R.string.done);
                    } else {
                        finish();
                    }
                } else {
                    // Find-phone page: go on to find-product. Glasses skips the selfie page, so
                    // with no category the find-product page is the last one and the button reads
                    // done.
                    if (currTitle.equals(getResources().getString(titlePhone))) {
                        showFindProduct();
                        if ("Glasses".equals(productType)) {
                            if (category == null || "".equals(category)) {
                                continueButton.setText(R.string.done);
                            }
                        }
                    } else if (currTitle.equals(getResources().getString(titleFind))) {
                        // Find-product page. With a category, Glasses goes on to the category page
                        // and other products go to the selfie page. Without one, Glasses finishes
                        // and others show the selfie page as the last step.
                        if (category != null && !"".equals(category)) {
                            if ("Glasses".equals(productType)) {
                                showCategorySelect();
                                continueButton.setText(R.string.done);
                            } else {
                                showTakeSelfie();
                            }
                        } else {
                            if ("Glasses".equals(productType)) {
                                finish();
                            } else {
                                showTakeSelfie();
                                continueButton.setText(R.string.done);
                            }
                        }
                    } else if (currTitle.equals(getResources().getString(titleSelfie))) {
                        // Selfie page: go on to the category page only when a category came in.
                        // Otherwise this press ends the activity.
                        if (category != null && !"".equals(category)) {
                            showCategorySelect();
                            continueButton.setText(R.string.done);
                        } else {
                            finish();
                        }
                    } else if (currTitle.equals(getResources().getString(titleCategory))) {
                        // Category page, the last step. It sends the picker's choice, unless that
                        // is the empty string, and then finishes.
                        if (!"".equals(selectedCategory)) {
                            new StringBuilder().append("categorySelected selected finish ").append(selectedCategory);
                            MessageEvent event = new MessageEvent();
                            event.setMac(mac);
                            event.setRequest("request change category");
                            event.setMessage(selectedCategory);
                            EventBus.getDefault().post(event);
                        }
                        finish();
                    } else {
                        // Any other title also sends the current choice the same way and finishes.
                        if (!"".equals(selectedCategory)) {
                            MessageEvent event = new MessageEvent();
                            event.setMac(mac);
                            event.setRequest("request change category");
                            event.setMessage(selectedCategory);
                            EventBus.getDefault().post(event);
                        }
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_netbleconnected);
        setActionBarColor();

        titleText = findViewById(R.id.netconnected_title);
        descText = findViewById(R.id.netconnected_txt);
        productImgLayout = findViewById(R.id.layout_product_img);
        productImg2Layout = findViewById(R.id.layout_product_img2);
        msgTextLayout = findViewById(R.id.layout_msg_txt);
        msgTextLayout.setVisibility(View.VISIBLE);
        productImgLayout.setVisibility(View.VISIBLE);
        productImg2Layout.setVisibility(View.GONE);
        productImage = findViewById(R.id.netconnected_image);
        gifImage = findViewById(R.id.keyfindphone_gif);
        gifImage.setVisibility(View.GONE);
        // Read once, before any page edits the margins, so defaultMarginStart and defaultMarginEnd
        // keep the layout's original values.
        defaultParams = (ViewGroup.MarginLayoutParams)productImage.getLayoutParams();
        defaultMarginStart = defaultParams.getMarginStart();
        defaultMarginEnd = defaultParams.getMarginEnd();
        new StringBuilder().append("marginStart marginStart: ").append(defaultMarginStart);
        new StringBuilder().append("marginStart marginEnd: ").append(defaultMarginEnd);

        continueButton = findViewById(R.id.netconnected_continue);

        // The same extra is read twice, once as the raw type and once for its table index. An
        // absent extra gives null and the Key index 0.
        productType = getIntent().getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_PRODUTTYPE");
        productIndex = getProductIndex(getIntent().getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_PRODUTTYPE"));
        mac = getIntent().getStringExtra("mac");
        category = getIntent().getStringExtra("category");
        // Lighter's category is cleared whatever the extra held, which also makes selectedCategory
        // empty below.
        if ("Lighter".equals(productType)) {
            category = "";
        }
        // Until the user moves the picker, the value sent on the category page is the one passed
        // in.
        selectedCategory = category;
        new StringBuilder().append("Command32_ReportDeviceCategory: ").append(mac).append(" categoryType: ").append(category);

        // The picker lists the category_entries string array. It starts at the position of the
        // incoming category, and indexOf gives -1 when that value is not in the list or is null.
        List<String> list = Arrays.asList(getBaseContext().getResources().getStringArray(R.array.category_entries));
        scrollChoice = findViewById(R.id.scroll_choice);
        scrollChoice.addItems(list, list.indexOf(category));
        // Each change in the picker replaces selectedCategory with the item's name, which doClick
        // later sends as the event message.
        scrollChoice.setOnItemSelectedListener(new ScrollChoice.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ScrollChoice scrollChoice, int position, String name) {
                selectedCategory = name;
            }
        });

        // Called after all views, margins, extras and the picker are set up, because the
        // find-phone block reads every one of them.
        showFindPhone();
        // Continue and back both go to doClick, which tells them apart by view id.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClick(v);
            }
        });
        TextView backText = findViewById(R.id.netconnected_back);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClick(v);
            }
        });
    }
}
