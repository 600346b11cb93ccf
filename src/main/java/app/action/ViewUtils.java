/*
 * Static helpers that turn resolved template text into Data records, rebuild indexed dotted paths,
 * pick a barcode format from a type string, measure components up their parent chain and render a
 * view into a bitmap. Session settings are loaded once into the shared PageCache under
 * "session"/"Settings", and later calls, including getErrorColor, read that cached copy.
 * getDimensions calls itself up to the root component, whose size comes from the screen or from
 * fixed values. hasNonEmptyText searches a component tree depth first.
 */
package app.action;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import app.fonts.VerticalContainer;
import app.fonts.HorizontalContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.log.ColorValue;
import app.log.Logger;

import app.action2.Data;
import app.action2.DataStore;
import app.action2.PageCache;

import app.data.TemplateUtils;

import com.quaridor.ccmd.ui.ContainerElement;
import com.quaridor.ccmd.ui.ScrollablePageNode;
import com.quaridor.ccmd.ui.BaseElement;

import app.account.AccountInfo;

import com.google.zxing.BarcodeFormat;

public class ViewUtils
{
    /**
     * Tag passed to Logger for the messages written by parsePageData.
     */
    private static final String logTag = "v";

    /**
     * Copies index suffixes from path onto the matching unindexed segments of originalPath, e.g.
     * path "a[2].b.c[0]" with originalPath "a.b.c.d" gives "a[2].b.c[0].d". If either string is
     * empty or null, originalPath is returned unchanged.
     */
    public static String restoreIndexedPath(String path, String originalPath)
    {
        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(originalPath))
        {
            String[] oldNames = path.split("\\.");
            // The -1 limit keeps trailing empty segments, so joining the parts back restores any
            // trailing dots in originalPath.
            String[] currentNames = originalPath.split("\\.", -1);
            HashMap<String, String> indexMap = new HashMap<>();

            // Remember the indexed form of every name, keyed by the name without its index
            for (int i = 0; i < oldNames.length; i++)
            {
                String name = oldNames[i];

                if (name.contains("["))
                {
                    // Only bracketed digit groups are stripped for the key, so "c[0]" maps to "c".
                    // If two segments reduce to the same key, the later one replaces the earlier
                    // one.
                    indexMap.put(name.replaceAll("\\[[0-9]*\\]", ""), oldNames[i]);
                }
            }

            for (int i = 0; i < currentNames.length; i++)
            {
                // Only exact, unindexed segment names are replaced, and segments not found in path
                // keep their original text.
                if (indexMap.containsKey(currentNames[i]))
                {
                    currentNames[i] = indexMap.get(currentNames[i]);
                }
            }
            originalPath = TextUtils.join(".", currentNames);
        }
        return originalPath;
    }

    /**
     * Renders view offscreen at the size that component's width and height specs give. It returns
     * null when either argument is null.
     */
    public static Bitmap captureBitmap(BaseElement component, View view)
    {
        if (component == null)
        {
            return null;
        }

        if (view == null)
        {
            return null;
        }

        // The specs are resolved against a parent size of 0, so only sizes that do not depend on a
        // parent give a usable result here.
        int viewWidth = component.getWidthSpec().resolve(0);
        int viewHeight = component.getHeightSpec().resolve(0);

        int widthSpec = View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.EXACTLY);
        // Measuring with EXACTLY and then laying out at the origin must happen before draw, or the
        // view has no bounds to paint.
        view.measure(widthSpec, heightSpec);

        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // Bitmap.createBitmap rejects a width or height of zero or less, so both resolved sizes
        // must be positive.
        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Flattens the resolved template into one Data of name to value strings, e.g. children
     * {name:"title", value:"Home"} become title="Home". An empty name or empty resolved text gives
     * an empty Data.
     */
    public static Data parsePageData(String pageName)
    {
        Data result = new Data();

        if (TextUtils.isEmpty(pageName))
        {
            return result;
        }

        String pageData = TemplateUtils.resolveAll(pageName);

        if (!TextUtils.isEmpty(pageData))
        {
            Data data = new Data(pageData);
            result = new Data();
            List<Data> items = data.getChildren();

            if (items != null)
            {
                for (Data item : items)
                {
                    result.putString(item.getString("name"), item.getString("value"));
                }
            }
            else
            {
                // When the parsed text has no children, both lines are logged and the empty result
                // is returned.
                Logger.error(logTag, "No Page Items for this page : " + pageName);
                Logger.error(logTag, "pageDataString" + pageData);
            }
        }

        return result;
    }

    /**
     * Text without "|" always gives CODE_128. Text with "|" must split into exactly two parts, and
     * the trimmed, upper-cased second part chooses the format, e.g. "123|qrcode" gives QR_CODE.
     * Any other part count or an unlisted name gives null.
     */
    public static BarcodeFormat parseBarcodeType(String typeData)
    {
        BarcodeFormat format = null;

        if (typeData.contains("|"))
        {
            String[] barcodeData = typeData.split("\\|");

            if (barcodeData.length == 2)
            {
                switch (barcodeData[1].trim().toUpperCase(Locale.ROOT))
                {
                    case ("QRCODE"):
                        format = BarcodeFormat.QR_CODE;
                        break;
                    case ("CODE128"):
                        format = BarcodeFormat.CODE_128;
                        break;
                    case ("EAN13"):
                        format = BarcodeFormat.EAN_13;
                        break;
                    case ("PDF417"):
                        format = BarcodeFormat.PDF_417;
                        break;
                    case ("UPCA"):
                        format = BarcodeFormat.UPC_A;
                        break;
                    case ("UPCE"):
                        format = BarcodeFormat.UPC_E;
                        break;
                    case ("UPCEANEXTENSION"):
                        format = BarcodeFormat.UPC_EAN_EXTENSION;
                        break;
                }
            }
        }
        else
        {
            format = BarcodeFormat.CODE_128;
        }

        return format;
    }

    /**
     * Returns the text before the first dot, e.g. "com.example.app" gives "com". A name with no
     * dot is returned whole.
     */
    public static String getPrefix(String packageName)
    {
        try
        {
            return packageName.split("\\.")[0];
        }
        catch (ActionException e)
        {
            return null;
        }
    }

    /**
     * Reads errorColor from the cached session settings, passing "Transparent" as the second
     * argument to getColor. It returns null when there are no settings or no errorColor key.
     */
    public static ColorValue getErrorColor()
    {
        try
        {
            Data sessionSettings = getSessionSettings(null);

            if (sessionSettings == null)
            {
                return null;
            }

            if (!sessionSettings.has("errorColor"))
            {
                return null;
            }

            return sessionSettings.getColor("errorColor", "Transparent");
        }
        catch (ActionException e)
        {
            return null;
        }
    }

    /**
     * Each top-level child of the resolved template becomes one list entry, which holds a single
     * Data stored under that child's name. That Data maps each grandchild's name to its value.
     * Empty resolved text gives an empty list.
     */
    public static ArrayList<Data> parseItemList(String pageName)
    {
        String pageData = TemplateUtils.resolveAll(pageName);
        ArrayList<Data> options = new ArrayList<>();

        if (!TextUtils.isEmpty(pageData))
        {
            Data data = new Data(pageData);

            for (Data item : data.getChildren())
            {
                Data itemData = new Data();
                Data tempData = new Data();

                for (Data child : item.getChildren())
                {
                    tempData.putString(child.getString("name"), child.getString("value"));
                }

                itemData.putData(item.getString("name"), tempData);
                options.add(itemData);
            }
        }

        return options;
    }

    /**
     * The cache is checked first, so projectData only matters on the call that fills it. Later
     * callers get the cached settings even if they pass different project data.
     */
    public static Data getSessionSettings(Data projectData)
    {
        PageCache cache = PageCache.Companion.getInstance();
        Data currentSettings = (Data) cache.get("session", "Settings");

        if (currentSettings != null)
        {
            return currentSettings;
        }

        if (projectData == null)
        {
            // A null argument falls back to the project data held by DataStore.
            projectData = DataStore.getInstance().getProjectData(null);
        }

        if (projectData == null)
        {
            return null;
        }

        Data settings;

        if (projectData.has("settings"))
        {
            settings = projectData.getData("settings");
        }
        else
        {
            // Without a "settings" entry, the settings come from the app settings container
            // template, flattened by parsePageData.
            settings = parsePageData("|~ StaticContent.AppSettings.Container.SettingsContainer ~|");
        }

        // Whatever was chosen, even an empty Data, is cached and returned by every later call.
        cache.put("session", "Settings", settings);
        return settings;
    }

    /**
     * Smaller of the resolved width and height in pixels, e.g. 1080 by 1920 gives 1080.
     */
    public static int getMinDimension(BaseElement component)
    {
        Integer[] size = getDimensions(component);
        return Math.min(size[0], size[1].intValue());
    }

    /**
     * Returns {width, height} in pixels. Every non-root call first resolves the whole parent
     * chain, and each level's size is then derived from its parent's result.
     */
    public static Integer[] getDimensions(BaseElement component)
    {
        BaseElement parent = component.getParent();

        // The root component is its own parent and takes the screen size unless it has a fixed size
        if (component.equals(parent))
        {
            Activity activity = component.getActivity();
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            Display display = wm.getDefaultDisplay();
            display.getSize(size);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(metrics);

            Integer[] myDimensions = new Integer[2];

            // Fixed values apply only when both are set, since -1 marks one as unset. Otherwise
            // display.getSize supplies the screen size.
            if (component.getFixedWidth() != -1 && component.getFixedHeight() != -1)
            {
                myDimensions[0] = component.getFixedWidth();
                myDimensions[1] = component.getFixedHeight();
            }
            else
            {
                myDimensions[0] = size.x;
                myDimensions[1] = size.y;
            }
            return myDimensions;
        }

        Integer[] parentSize = getDimensions(parent);
        Integer[] res = new Integer[2];

        // A percentage takes value/100 of the parent, e.g. 50 of 1080 gives 540. A relative spec
        // multiplies by the value directly, e.g. 0.5 of 1080 gives 540. Other specs give their own
        // size in pixels.
        if (component.getWidthSpec().isPercentage())
        {
            res[0] = (int) (parentSize[0].intValue() * (component.getWidthSpec().getValue() / 100.0F));
        }
        else if (component.getWidthSpec().isRelativeWidth())
        {
            res[0] = (int) (parentSize[0].intValue() * component.getWidthSpec().getValue());
        }
        else
        {
            res[0] = component.getWidthSpec().resolve(parentSize[0]);
        }

        if (component.getHeightSpec().isPercentage())
        {
            res[1] = (int) (parentSize[1].intValue() * (component.getHeightSpec().getValue() / 100.0F));
        }
        else if (component.getHeightSpec().isRelativeHeight())
        {
            res[1] = (int) (parentSize[1].intValue() * component.getHeightSpec().getValue());
        }
        else
        {
            res[1] = component.getHeightSpec().resolve(parentSize[1]);
        }

        return res;
    }

    /**
     * True when the component, or any component nested under a ContainerElement, is a vertical,
     * horizontal or scrollable container with a non-empty binding. The search stops at the first
     * match, and an ActionException on the way gives false.
     */
    public static boolean hasNonEmptyText(BaseElement component)
    {
        try
        {
            if ((component instanceof VerticalContainer || component instanceof HorizontalContainer || component instanceof ScrollablePageNode)
                    && !TextUtils.isEmpty(component.getBinding()))
            {
                return true;
            }

            if (component instanceof ContainerElement)
            {
                ContainerElement container = (ContainerElement) component;

                for (int i = 0; i < container.getChildren().size(); i++)
                {
                    if (hasNonEmptyText(container.getChildren().get(i)))
                    {
                        return true;
                    }
                }
            }
        }
        catch (ActionException ignore)
        {
        }
        return false;
    }

    /**
     * Both the session id and the session token must be non-empty for this to return true.
     */
    public static boolean hasCredentials()
    {
        return !TextUtils.isEmpty(AccountInfo.getInstance().getSessionId())
                && !TextUtils.isEmpty(AccountInfo.getInstance().getSessionToken());
    }
}
