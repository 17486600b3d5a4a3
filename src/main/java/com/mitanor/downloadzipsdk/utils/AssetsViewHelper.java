/*
 * Builds views and color drawables at run time from XML asset files instead of compiled resources.
 * getAssetsLayout hands the parsed file to createView, which walks the element tree recursively,
 * creating each tag as an android.widget class and applying a fixed set of attributes. A
 * background value names another asset, which getDrawable turns into a selector or a layer list.
 * Framework styles, attributes and ids are resolved by name, and any failure is rethrown as
 * IllegalStateException carrying the file name.
 */
package com.mitanor.downloadzipsdk.utils;

import android.content.Context;
import android.graphics.*;
import android.graphics.drawable.*;
import android.util.*;
import android.view.*;
import android.widget.*;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

public class AssetsViewHelper
{
    private final Context context;

    private AssetsViewHelper(Context context)
    {
        this.context = context;
    }

    public static AssetsViewHelper with(Context context)
    {
        return new AssetsViewHelper(context);
    }

    /**
     * Returns the parser on the root element's start tag, so callers can read its name and
     * attributes at once.
     */
    private XmlPullParser open(String fileName) throws Exception
    {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(context.getAssets().open(fileName), "UTF-8");
        parser.nextTag();
        return parser;
    }

    public View getAssetsLayout(String fileName)
    {
        try
        {
            return createView(open(fileName));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(fileName, e);
        }
    }

    /**
     * Expects the parser on an element's start tag and returns with it on that element's end tag,
     * which lets the child loop below step from sibling to sibling.
     */
    private View createView(XmlPullParser parser) throws Exception
    {
        Class<?> viewClass = Class.forName("android.widget." + parser.getName());
        String style = parser.getAttributeValue(null, "style");
        // Only the part of a style value after its last slash is used; it is looked up as a
        // framework attribute and passed as defStyleAttr, and an unknown name gives 0.
        View view = (View) (style == null ? viewClass.getConstructor(Context.class).newInstance(context)
                : viewClass.getConstructor(Context.class, AttributeSet.class, int.class).newInstance(context, null, androidId(style, "attr")));
        // Every view gets LinearLayout parameters that default to wrap_content both ways, and any
        // attribute not listed below is ignored.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < parser.getAttributeCount(); i++)
        {
            String value = parser.getAttributeValue(i);
            switch (parser.getAttributeName(i))
            {
                case "tag":
                    view.setTag(value);
                    break;
                case "layout_width":
                    params.width = size(value);
                    break;
                case "layout_height":
                    params.height = size(value);
                    break;
                case "layout_weight":
                    params.weight = Float.parseFloat(value);
                    break;
                case "layout_margin":
                    params.setMargins(size(value), size(value), size(value), size(value));
                    break;
                // The value is upper-cased and read as a LinearLayout constant, so "vertical"
                // gives VERTICAL.
                case "orientation":
                    ((LinearLayout) view).setOrientation(LinearLayout.class.getField(value.toUpperCase()).getInt(null));
                    break;
                // setGravity is found by reflection, so any view that has it works; the value must
                // be a single Gravity name such as "center", because "center|left" is not a field
                // and throws.
                case "gravity":
                    view.getClass().getMethod("setGravity", int.class).invoke(view, Gravity.class.getField(value.toUpperCase()).getInt(null));
                    break;
                case "text":
                    ((TextView) view).setText(value);
                    break;
                // The value is another asset file name, which getDrawable parses.
                case "background":
                    view.setBackground(getDrawable(value));
                    break;
            }
        }
        view.setLayoutParams(params);
        // Every further start tag is a child and is cast to ViewGroup, so only containers may have
        // nested elements.
        while (parser.nextTag() == XmlPullParser.START_TAG)
        {
            ((ViewGroup) view).addView(createView(parser));
        }
        return view;
    }

    // match_parent、wrap_content 或 Ndp
    private int size(String value)
    {
        // Any other value drops its "dp" suffix and is scaled by density, so "16dp" and "16" both
        // mean 16 dp.
        return value.equals("match_parent") ? ViewGroup.LayoutParams.MATCH_PARENT : value.equals("wrap_content")
                ? ViewGroup.LayoutParams.WRAP_CONTENT : DensityUtil.dip2px(context, Float.parseFloat(value.replace("dp", "")));
    }

    private int androidId(String value, String type)
    {
        // For example "@android:id/progress" resolves to android.R.id.progress; getIdentifier
        // returns 0 when nothing matches.
        return context.getResources().getIdentifier(value.substring(value.lastIndexOf('/') + 1), type, "android");
    }

    public View getViewByTag(View view, String tag)
    {
        return view.findViewWithTag(tag);
    }

    public Bitmap getImageFromAssetsFile(String fileName)
    {
        try
        {
            return BitmapFactory.decodeStream(context.getAssets().open(fileName));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    // selector 或 layer-list，item 的 drawable 是颜色
    public Drawable getDrawable(String fileName)
    {
        try
        {
            XmlPullParser parser = open(fileName);
            String root = parser.getName();
            StateListDrawable selector = new StateListDrawable();
            ArrayList<Drawable> layers = new ArrayList<>();
            ArrayList<Integer> ids = new ArrayList<>();
            // An item is read by its first attribute: id names a layer, and state_x gives state +x
            // when "true" and -x otherwise. Any other first attribute gives an empty state, which
            // matches everything. drawable must be a color string.
            while (parser.nextTag() == XmlPullParser.START_TAG)
            {
                String name = parser.getAttributeName(0);
                String value = parser.getAttributeValue(0);
                int id = name.equals("id") ? androidId(value, "id") : 0;
                Drawable drawable = new ColorDrawable(Color.parseColor(parser.getAttributeValue(null, "drawable")));
                selector.addState(name.startsWith("state_") ? new int[]{androidId(name, "attr") * (value.equals("true") ? 1 : -1)} : new int[0], drawable);
                // The progress layer is clipped horizontally from the left, so a ProgressBar's
                // level shows that share of it.
                layers.add(id == android.R.id.progress ? new ClipDrawable(drawable, Gravity.LEFT, ClipDrawable.HORIZONTAL) : drawable);
                ids.add(id);
                // Skips the item's end tag, so items must be empty elements.
                parser.nextTag();
            }
            LayerDrawable layerDrawable = new LayerDrawable(layers.toArray(new Drawable[0]));
            for (int i = 0; i < ids.size(); i++)
            {
                layerDrawable.setId(i, ids.get(i));
            }
            // Both drawables are built from all the items, and the root tag picks which one is
            // returned.
            return root.equals("layer-list") ? layerDrawable : selector;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(fileName, e);
        }
    }
}
