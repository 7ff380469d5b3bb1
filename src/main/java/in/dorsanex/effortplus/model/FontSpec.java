/*
 * Describes a text font: name, hex color, size, bold, italic and underline flags, and remote
 * timestamps. It converts this between JSON, ContentValues and cursor rows. getFontStyle and
 * getColor turn the stored flags and color text into the Typeface style constant and the color int
 * that Android text APIs take.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class FontSpec implements Serializable {
    private Long fontId;
    private String fontName;
    private String fontColor;
    private String fontSize;
    private Boolean bold;
    private Boolean italic;
    private Boolean underLine;
    private Date createdTime;
    private Date modifiedTime;

    public static FontSpec fromJson(JSONObject jFontSpec, Context context)
            throws JSONException {
        FontSpec fontSpec = new FontSpec();
        // getLong throws JSONException when fontId is absent, so every parsed font has an id. The
        // other keys go through the AppUtils getters.
        fontSpec.fontId = jFontSpec.getLong("fontId");
        fontSpec.fontName = AppUtils.getString(jFontSpec, "fontName");
        fontSpec.fontColor = AppUtils.getString(jFontSpec, "fontColor");
        fontSpec.fontSize = AppUtils.getString(jFontSpec, "fontSize");
        fontSpec.bold = AppUtils.getBoolean(jFontSpec, "bold");
        fontSpec.italic = AppUtils.getBoolean(jFontSpec, "italic");
        fontSpec.underLine = AppUtils.getBoolean(jFontSpec, "underLine");
        // Timestamps are parsed only when the key is present and not JSON null; otherwise the Date
        // stays null.
        if (!jFontSpec.isNull("createdTime"))
            fontSpec.createdTime = DateFormatter.parseDate(jFontSpec.getString("createdTime"));
        if (!jFontSpec.isNull("modifiedTime"))
            fontSpec.modifiedTime = DateFormatter.parseDate(jFontSpec.getString("modifiedTime"));
        return fontSpec;
    }

    /**
     * Both bold and italic are unboxed here, so both must be non-null. For example, bold true with
     * italic false gives Typeface.BOLD.
     */
    public int getFontStyle() {
        if (bold && italic)
            return Typeface.BOLD_ITALIC;
        else if (bold)
            return Typeface.BOLD;
        else if (italic)
            return Typeface.ITALIC;
        else
            return Typeface.NORMAL;
    }

    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }
        // The id is always put, because fromJson requires fontId and loadFromCursor reads it from
        // column 0.
        AppUtils.putValue(cv, "_id", fontId);
        AppUtils.putValue(cv, "name", fontName);
        AppUtils.putValue(cv, "color", fontColor);
        AppUtils.putValue(cv, "size", fontSize);
        AppUtils.putValue(cv, "font_style_bold", bold);
        AppUtils.putValue(cv, "font_style_italic", italic);
        AppUtils.putValue(cv, "font_style_underLine", underLine);
        AppUtils.putValue(cv, "remote_created_time", createdTime);
        AppUtils.putValue(cv, "remote_modified_time", modifiedTime);
        return cv;
    }

    /**
     * Reads by position in the same order that toContentValues writes, from 0 id through 8
     * modified time. Each style flag becomes null when its column is NULL; otherwise it is true
     * only for the text true, ignoring case.
     */
    public void loadFromCursor(Cursor cursor) {
        fontId = cursor.getLong(0);
        fontName = cursor.getString(1);
        fontColor = cursor.getString(2);
        fontSize = cursor.getString(3);
        bold = cursor.isNull(4) ? null : Boolean
                .parseBoolean(cursor.getString(4));
        italic = cursor.isNull(5) ? null : Boolean
                .parseBoolean(cursor.getString(5));
        underLine = cursor.isNull(6) ? null : Boolean
                .parseBoolean(cursor.getString(6));
        createdTime = cursor.isNull(7) ? null : DateUtils2.parseDate(cursor
                .getString(7));
        modifiedTime = cursor.isNull(8) ? null : DateUtils2.parseDate(cursor
                .getString(8));
    }

    public Long getFontId() {
        return fontId;
    }

    /**
     * An empty or null color gives 0. Otherwise the stored hex gets a # prefix, so FF0000 becomes
     * #FF0000 and parses to opaque red 0xFFFF0000. Text that Color.parseColor cannot read makes it
     * throw IllegalArgumentException.
     */
    public int getColor() {
        int color;
        if (TextUtils.isEmpty(fontColor)) {
            color = 0;
        } else {
            color = Color.parseColor("#" + fontColor);
        }
        return color;
    }

    public String getFontSize() {
        return fontSize;
    }

    public Boolean getUnderLine() {
        return underLine;
    }

    @Override
    public String toString() {
        return "FontSpec{" +
                "id=" + fontId +
                ", name='" + fontName + '\'' +
                ", color='" + fontColor + '\'' +
                ", size='" + fontSize + '\'' +
                ", isBold=" + bold +
                ", isItalic=" + italic +
                ", isUnderLine=" + underLine +
                ", remoteCreationTime=" + createdTime +
                ", remoteModificationTime=" + modifiedTime +
                '}';
    }
}
