/*
 * Image view for an ImageField that chooses its picture whenever its selected state changes: the
 * selected value is used when selected, the plain value otherwise. The image source decides how
 * that string becomes an image: a drawable resource looked up by name, a generated barcode bitmap,
 * or an ImageLoader load, either of the raw value or of a path resolved by ImageCdn. Values are
 * copied from the field at construction. The setters change them, but the shown image changes only
 * at the next selection change.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatImageView;

import app.fonts.FilterGuardException;
import app.fonts.ImageCdn;
import app.log.ImageLoader;
import app.barcode.BarcodeBitmap;
import app.action.ViewUtils;
import com.google.zxing.BarcodeFormat;
import java.util.Locale;

public class ImageElementView extends androidx.appcompat.widget.AppCompatImageView {

    private final ImageLoader imageLoader;
    private String imageValue, imageSource;
    private ImageField spec;
    private String selectedImageValue;
    private final Context context;
    private static final String TAG = ImageElementView.class.getSimpleName();

    public ImageElementView(ImageField checkBox) {
        super(checkBox.getActivity());

        context = checkBox.getActivity();
        imageValue = checkBox.value;
        selectedImageValue = checkBox.selectedValue;
        imageSource = checkBox.imageSource;
        imageLoader = ImageLoader.getInstance();
        spec = checkBox;

    }

    @Override
    protected void dispatchSetSelected(boolean selected){
        spec.selected = selected;
        String resName = selected ? selectedImageValue : imageValue;
        try
        {
            if(!TextUtils.isEmpty(imageSource)){
                if (imageSource.equalsIgnoreCase("local")) {
                    String pkgType = "@drawable/";
                    // getIdentifier looks up a resource such as "@drawable/star" in the app's own
                    // package and returns 0 when no such resource exists.
                    int ImageResource = this.context.getResources().getIdentifier(pkgType + resName,null, this.context.getPackageName());
                    setImageDrawable(context.getResources().getDrawable(ImageResource));
                } else if (imageSource.toLowerCase().contains("barcode")){
                    Bitmap bmp;
                    if(imageSource.equalsIgnoreCase("barcode")){
                        // The exact source "barcode" always uses CODE_128 at 600 by 300. Any other
                        // barcode source takes its type from the source string and draws a square
                        // the size of the field's smaller dimension, on the start colour of the
                        // field's background.
                        bmp = BarcodeBitmap.decodeBitmap(resName, BarcodeFormat.CODE_128, 600, 300);
                    } else {
                        int minDim = ViewUtils.getMinDimension(spec);
                        bmp = BarcodeBitmap.encodeBitmap(resName, ViewUtils.parseBarcodeType(imageSource), minDim, minDim,spec.backColor.getStartColor());
                    }
                    setImageBitmap(bmp);

                } else if (imageSource.toUpperCase(Locale.ROOT).contains("CDN")) {
                    String resolvedPath = ImageCdn.resolveImagePath(imageSource, resName);
                    imageLoader.load(resolvedPath, this);
                } else if (imageSource.equalsIgnoreCase("URL")) {
                    // For "URL", the value itself is the address handed to ImageLoader, with no
                    // path resolution.
                    imageLoader.load(resName, this);
                } else {
                    String lookup = ImageCdn.resolveImagePath(imageSource, resName);
                    imageLoader.load(lookup, this);
                }
            } else {
                String lookup = ImageCdn.resolveImagePath(imageSource, resName);
                imageLoader.load(lookup, this);
            }

        }catch(Exception e){

        }

    }

    public String getImageSource() {
        return imageSource;
    }

    public String getImageValue() {
        return imageValue;
    }

    public String getSelectedImageValue() {
        return selectedImageValue;
    }

    /**
     * Setters only store the value; call setSelected afterwards to redraw with it.
     */
    public void setImageSource(String imageSource) {
        try {
            this.imageSource = imageSource;
        }catch (FilterGuardException ex){
        }
    }

    public void setImageValue(String imageValue) {
        try {
            this.imageValue = imageValue;
        }catch (FilterGuardException ex){
        }
    }

    public void setSelectedImageValue(String selectedImageValue) {
        try {
            this.selectedImageValue = selectedImageValue;
        }catch (FilterGuardException ex){
        }
    }
}
