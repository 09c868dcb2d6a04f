/*
 * Static Android UI helpers with no shared state: quietly closing dialogs, setting the action bar
 * title, converting between px, dp and sp through the display metrics, and styling TextViews.
 * Search highlighting starts from a word array or list, goes through a space-joined string to each
 * visible TextView, and ends in a Spanned built by wrapping matches in red font tags and parsing
 * them with Html.fromHtml. The bitmap helpers overlay one image centred on another, test whether
 * an image is one solid colour, crop white margins with four directional scans after that colour
 * test, and shrink images, the path overload decoding a file before delegating.
 */
package com.belreza.rcampo2.lib.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogList;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogListSelection;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class UIUtil {

    /**
     * Any exception from dismissing is swallowed, and a null or hidden dialog is a no-op, so
     * callers can use this during teardown without their own checks.
     */
    public static void dismiss(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception ignore) {
        }
    }

    /**
     * Same null, visibility and exception handling as the Dialog overload.
     */
    public static void dismiss(AlertsDialogList dialog) {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception ignore) {
        }
    }

    public static void dismiss(AlertsDialogListSelection dialog) {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception ignore) {
        }
    }

    /**
     * Delegates to the Dialog overload; a null fragment, or one whose getDialog returns null,
     * becomes a no-op there.
     */
    public static void dismiss(DialogFragment dialogFragment) {
        dismiss(dialogFragment != null ? dialogFragment.getDialog() : null);
    }

    /**
     * A null or empty title leaves the current title in place rather than blanking it, and an
     * activity without a support action bar is ignored.
     */
    public static void setActionBarTitle(AppCompatActivity appCompatActivity, String title) {
        if (appCompatActivity != null && title != null && !title.isEmpty()) {
            ActionBar actionBar = appCompatActivity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    public static int convertPixelToDp(Context context, int px) {
        if (context == null || px <= 0) return 0;

        // Uses the display density, densityDpi over DENSITY_DEFAULT (160). For example, density 2 with px 100 gives 50.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Rounds dp times density to the nearest pixel; non-positive input gives 0. For example,
     * density 2.625 with dp 10 gives 26.25, rounded to 26.
     */
    public static int convertDpToPixels(Context context, int dp) {
        if (context == null || dp <= 0) return 0;

        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float convertSpToPixels(Context context, float sp) {
        // Written as !(sp > 0) so that NaN, as well as zero and negatives, returns 0.
        if (context == null || !(sp > 0)) return 0;

        try {
            // The sp unit scales by the display's scaled density, which also reflects the user's
            // font size setting, so the result can differ from a dp conversion of the same number.
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
        } catch (Exception e) {
            Logger.me(UIUtil.class, "convertSpToPixels", e);
        }

        return 0;
    }

    /**
     * The context must not be null, since it is dereferenced without a check. Returns width and
     * height joined by x, such as 1080x1920, or null when either dimension is not positive.
     */
    public static String getScreenResolution(Context context) {
        //Obtenemos la resolución de la pantalla
        Point screenSize = new Point();
        WindowManager windowMan = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowMan.getDefaultDisplay().getSize(screenSize);

        int width = screenSize.x;
        int height = screenSize.y;

        return width > 0 && height > 0 ? width + "x" + height : null;
    }

    /**
     * Only the exact string "B" gives bold; anything else, including "b", gives the default face.
     * A null argument throws, as switching on a null String does.
     */
    public static Typeface getTypeface(String v) {
        boolean isntBold = true;

        switch (v) {
            case "B":
                isntBold = false;
        }

        return isntBold ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD;
    }

    public static void strikeThruText(boolean esTachado, TextView... textViews) {
        if (textViews == null || textViews.length <= 0) return;

        for (TextView textView : textViews) {
            if (textView == null) continue;

            // Sets or clears only the strike-through bit, keeping every other paint flag the view
            // already has; null views in the array are skipped.
            int paintFlags = textView.getPaintFlags();

            if (esTachado) {
                textView.setPaintFlags(paintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                //Removes strike-thru
                textView.setPaintFlags(paintFlags & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
        }
    }

    public static void highlight(String[] palabrasABuscar, List<TextView> objetos) {
        if (palabrasABuscar == null || palabrasABuscar.length == 0
                || objetos == null || objetos.size() == 0) return;

        // Joins the non-null words with spaces, so {"foo", null, "bar"} becomes "foo bar "; the
        // string is trimmed and re-split on whitespace downstream, so an entry holding spaces also
        // counts as several words.
        StringBuilder palabras = new StringBuilder();
        for (int i = 0; i < palabrasABuscar.length; i++) {
            String palabraABuscar = palabrasABuscar[i];
            if (palabraABuscar != null) palabras.append(palabraABuscar).append(' ');
        }

        //En cada objeto
        for (TextView textView : objetos) highlight(palabras.toString(), textView);
    }

    public static void highlight(String palabraBuscada, TextView... objetos) {
        palabraBuscada = TextUtil.trim(palabraBuscada);
        if (palabraBuscada.isEmpty() || objetos == null || objetos.length == 0) return;

        //Recorremos los objetos
        for (int i = 0; i < objetos.length; i++) {
            TextView textView = objetos[i];

            // Hidden and gone views are skipped, as are views whose text is blank after trimming.
            if (textView == null || textView.getVisibility() != View.VISIBLE) continue;

            // The text is rebuilt from its plain string, so any spans already on it, including
            // earlier highlights, are dropped and only the current search shows.
            String texto = textView.getText().toString().trim();
            if (texto.isEmpty()) continue;

            Spanned wordToSpan = highlight(texto, palabraBuscada);

            textView.setText(wordToSpan);
        }
    }

    /**
     * Each whitespace-separated search word is matched case-insensitively as a literal. For each
     * distinct casing found, every occurrence of that exact casing is wrapped in a red font tag,
     * and the set stops a casing from being wrapped twice. For example, text "Casa casa" with word
     * "casa" finds "Casa" then "casa" and shows both in red. Blank text or search skips matching,
     * but the trimmed text still goes through Html.fromHtml.
     */
    public static Spanned highlight(String texto, String palabraBuscada) {
        texto = TextUtil.trim(texto);
        palabraBuscada = TextUtil.trim(palabraBuscada);

        if (!texto.isEmpty() && !palabraBuscada.isEmpty()) {
            String[] arrPalabras = palabraBuscada.split("\\s+");

            for (int i = 0; i < arrPalabras.length; i++) {
                String palabra = TextUtil.trim(arrPalabras[i]);
                if (palabra.isEmpty()) continue;
                // The matcher keeps scanning the text as it was before this word's replacements;
                // it only supplies the casings to wrap while texto is rewritten below.
                Matcher m = Pattern.compile(Pattern.quote(palabra), Pattern.CASE_INSENSITIVE).matcher(texto);

                //Contenedores de palabras ya reemplazadas
                HashSet<String> palabrasHs = new HashSet<>();

                while (m.find()) {
                    String group = m.group();

                    if (palabrasHs.contains(group)) continue;

                    String replace = "<font color='red'>" + group + "</font>";
                    // The trailing lookahead rejects an occurrence followed by tag-free text and
                    // then a closing font tag, such as one inside text already wrapped for an
                    // earlier word. quoteReplacement keeps any dollar sign or backslash in the
                    // match literal.
                    texto = texto.replaceAll("(?!<font[^>]*?>)(" + Pattern.quote(group) + ")(?![^<]*?</font>)", Matcher.quoteReplacement(replace));
                    palabrasHs.add(group);
                }
            }
        }

        return Html.fromHtml(texto);
    }

    /**
     * Works on a mutable copy, so bmp itself is left unchanged. Offsets are integer halves of the
     * size difference, so a 100x100 base with a 40x40 overlay draws it at 30,30; a larger overlay
     * gets negative offsets and is clipped at the edges.
     */
    public static Bitmap createImageInImageCenter(Bitmap bmp, Bitmap bmp2) {
        if (bmp == null || bmp2 == null) return null;

        Bitmap bmFinal = bmp.copy(bmp.getConfig(), true);

        Canvas canvas = new Canvas(bmFinal);

        //Añadimos la imagen en el medio
        canvas.drawBitmap(bmp2, (bmFinal.getWidth() - bmp2.getWidth()) / 2, (bmFinal.getHeight() - bmp2.getHeight()) / 2, new Paint());

        return bmFinal;
    }

    /**
     * Builds a same-size, same-config bitmap filled with the colour and compares with sameAs,
     * which needs matching dimensions, config and pixels; this allocates a second full-size bitmap
     * on every call.
     */
    public static boolean bitMapIsEmpty(Bitmap empty, int color) {
        if (empty == null){
            return false;
        }

        Bitmap blank = Bitmap.createBitmap(empty.getWidth(), empty.getHeight(), empty.getConfig());

        Canvas canvas = new Canvas(blank);
        canvas.drawColor(color);

        return empty.sameAs(blank);
    }

    /**
     * Returns the input when it is null, entirely white, or when the box found spans the whole
     * image or collapses to 0,0. Pixels are compared exactly against opaque white, so near-white
     * and transparent pixels count as content. Four scans narrow the box in turn, each skipping
     * areas that earlier scans covered.
     */
    public static Bitmap cropWhiteMargins(Bitmap bmp) {
        Bitmap cropedBitmap = bmp;

        DateTime ini = DateTime.now();

        if (bmp == null || bitMapIsEmpty(bmp, Color.WHITE)) {
            return cropedBitmap;
        }

        int imgHeight = bmp.getHeight();
        int imgWidth = bmp.getWidth();

        //Inicializamos
        int topX = 0, topY = 0, leftX = 0, leftY = 0, rightX = 0, rightY = 0, bottomX = 0, bottomY = 0;

        // First scan, row by row from the top: the first non-white pixel seeds all four points, so
        // leftY becomes the top edge of the box.
        w:
        for (int heightIndex = 0; heightIndex < imgHeight; heightIndex++) {
            for (int widthIndex = 0; widthIndex < imgWidth; widthIndex++) {
                if (bmp.getPixel(widthIndex, heightIndex) != Color.WHITE) {
                    topX = widthIndex;
                    topY = heightIndex;

                    leftX = widthIndex;
                    leftY = heightIndex;

                    rightX = widthIndex;
                    rightY = heightIndex;

                    bottomX = widthIndex;
                    bottomY = heightIndex;

                    //Dejamos de buscar verticalmente
                    break w;
                }
            }
        }

        // Second scan, column by column from the left with each column read bottom-up toward
        // leftY: the first hit gives topX, used as the left edge, and may push bottomY and rightX
        // out.
        w:
        for (int widthIndex = 0; widthIndex < imgWidth; widthIndex++)
            for (int heightIndex = imgHeight - 1; (widthIndex <= leftX && heightIndex > leftY)
                    || (widthIndex > leftX && heightIndex >= leftY); heightIndex--) {
                if (bmp.getPixel(widthIndex, heightIndex) != Color.WHITE) {
                    topX = widthIndex;
                    topY = heightIndex;

                    if (heightIndex > bottomY) {
                        bottomX = widthIndex;
                        bottomY = heightIndex;
                    }

                    if (widthIndex > rightX) {
                        rightX = widthIndex;
                        rightY = heightIndex;
                    }

                    //Dejamos de buscar verticalmente
                    break w;
                }
            }

        // Third scan, row by row from the bottom up to leftY, each row read right to left over the
        // part not yet covered: the first hit sets bottomY as the bottom edge.
        w:
        for (int heightIndex = imgHeight - 1; heightIndex >= leftY; heightIndex--) {
            //Recorremos solo la zona que aún no se ha revisado
            for (int widthIndex = imgWidth - 1; (heightIndex >= topY && widthIndex > topX)
                    || (heightIndex < topY && heightIndex > leftY && widthIndex >= topX)
                    || (heightIndex == leftY && widthIndex > leftX); widthIndex--) {
                if (bmp.getPixel(widthIndex, heightIndex) != Color.WHITE) {
                    bottomX = widthIndex;
                    bottomY = heightIndex;

                    if (widthIndex > rightX) {
                        rightX = widthIndex;
                        rightY = heightIndex;
                    }

                    //Dejamos de buscar horizontalmente
                    break w;
                }
            }
        }

        // Fourth scan, column by column from the right, only over rows strictly between leftY and
        // bottomY: the first hit sets rightX as the right edge.
        w:
        for (int widthIndex = imgWidth - 1; widthIndex > topX && widthIndex > leftX; widthIndex--) {
            for (int heightIndex = bottomY - 1; heightIndex > leftY; heightIndex--) {
                if (bmp.getPixel(widthIndex, heightIndex) != Color.WHITE) {
                    rightX = widthIndex;
                    rightY = heightIndex;

                    break w;
                }
            }
        }

        //Recortamos la imagen si aún no la hemos recortado
        int startWidth = topX;
        int startHeight = leftY;
        int endWidth = rightX;
        int endHeight = bottomY;

        //Validamos valores
        if ((startWidth == 0 && startHeight == 0 && endWidth == imgWidth - 1 && endHeight == imgHeight - 1)
                //Si todos los valores son ceros
                || (startWidth == 0 && startHeight == 0 && endWidth == 0 && endHeight == 0)) {
            return cropedBitmap;
        }

        // (imgWidth - startWidth) - (imgWidth - endWidth) reduces to endWidth - startWidth, plus
        // one as both ends are inclusive. For example, 10 and 89 give a width of 80.
        cropedBitmap = Bitmap.createBitmap(
                bmp,
                startWidth,
                startHeight,
                (imgWidth - startWidth) - (imgWidth - endWidth) + 1,
                (imgHeight - startHeight) - (imgHeight - endHeight) + 1
        );

        Period duracion = new Period(ini, DateTime.now());

        return cropedBitmap;
    }

    /**
     * Decodes the whole file at full size as ARGB_8888 before shrinking, so memory use follows the
     * source dimensions; a file that cannot be decoded gives null, which the Bitmap overload
     * returns as is.
     */
    public static Bitmap scale(String imgPath, Integer mWidth, Integer mHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inDither = false;                     //Disable Dithering mode
        options.inScaled = false;                     //Disable Pre-scaling
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;//Set color format

        Bitmap bmpOriginal = BitmapFactory.decodeFile(imgPath, options);

        Bitmap bmpScaled = scale(bmpOriginal, mWidth, mHeight);

        return bmpScaled;
    }

    /**
     * Shrinks only, keeping the aspect ratio within the bounds given. With both bounds null,
     * or when the target is not smaller, the same instance is returned.
     */
    public static Bitmap scale(Bitmap bmpOriginal, Integer mWidth, Integer mHeight) {
        if (bmpOriginal == null) return bmpOriginal;

        int width = bmpOriginal.getWidth();
        int height = bmpOriginal.getHeight();

        float newWidth = 0, newHeight = 0;

        float ratio;

        //Validamos ancho y alto
        if (mWidth != null && mHeight == null) {
            if (width < mWidth) return bmpOriginal;

            //Si el ancho de la imagen es mayor al ancho establecido
            newWidth = mWidth;
            // The division is integer arithmetic before Math.round, so the result is truncated:
            // bound 100 on a 300x200 image gives 20000 / 300 = 66.
            newHeight = Math.round((mWidth * height) / width);
        } else if (mWidth == null && mHeight != null) {
            if (height < mHeight) return bmpOriginal;

            //Si el alto de la imagen es mayor al alto estableciod
            newWidth = Math.round((mHeight * width) / height);
            newHeight = mHeight;
        } else if (mWidth != null && mHeight != null) {
            //Validamos la proporción de los valores establecidos
            ratio = Math.min((float) mWidth / width, (float) mHeight / height);
            newWidth = width * ratio;
            newHeight = height * ratio;
        }

        if (newWidth > 0 && newHeight > 0) {
            Integer mWidthFinal = Math.round(newWidth);
            Integer mHeightFinal = Math.round(newHeight);

            // Both target sides must be no larger than the source, so this never upscales.
            if (width >= mWidthFinal && height >= mHeightFinal) {
                bmpOriginal = Bitmap.createScaledBitmap(bmpOriginal, mWidthFinal, mHeightFinal, true);
            }
        }

        return bmpOriginal;
    }
}
