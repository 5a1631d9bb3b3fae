/*
 * Data holder for one item, filled either through setters or from one JSON row plus a header map
 * of column indexes. The row constructor reads each field by column name. A column missing from
 * the header, or null in the row, leaves its field null. A value that does not parse as its type
 * also leaves its field null.
 */
package com.dorlebex.sdk.api.structure;

import com.dorlebex.sdk.api.general.enums.ContentType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * One item a widget shows or opens; data is its url (a page, or a store link for a promoted app).
 */
public class ContentItem {
    private String id;
    private String name;
    private String thumbnail;
    private String data;
    private String advertiserId;
    /**
     * Null when the row has no content_type or one that is not a ContentType constant name.
     */
    private ContentType contentType;
    /**
     * True only when the column text is "true", in any letter case.
     */
    private boolean promoted;
    private JSONArray extraData;
    private JSONObject externalProperties;

    public ContentItem() {
    }

    /**
     * Reads a row of a page's table; the header maps column names (id, name, thumbnail, data,
     * advertiser_id, content_type, promoted, extra_data, external_properties) to indexes.
     */
    public ContentItem(JSONArray row, Map<String, Integer> header) {
        id = column(row, header, "id");
        name = column(row, header, "name");
        thumbnail = column(row, header, "thumbnail");
        data = column(row, header, "data");
        advertiserId = column(row, header, "advertiser_id");
        // parseBoolean(null) is false, so a missing column means the item is not promoted.
        promoted = Boolean.parseBoolean(column(row, header, "promoted"));
        try {
            // valueOf needs the exact constant name, e.g. "HTML". Both "html" and null throw, and
            // contentType stays null.
            contentType = ContentType.valueOf(column(row, header, "content_type"));
        } catch (Exception ignored) {
        }
        try {
            // A missing column, or text that is not a JSON array, throws here and leaves extraData
            // null.
            extraData = new JSONArray(column(row, header, "extra_data"));
        } catch (Exception ignored) {
        }
        try {
            externalProperties = new JSONObject(column(row, header, "external_properties"));
        } catch (Exception ignored) {
        }
    }

    private static String column(JSONArray row, Map<String, Integer> header, String name) {
        Integer index = header.get(name);
        // isNull is true for a JSON null and for an index past the end, so a header mapping id to
        // 5 with a 3-element row gives null. Non-string values come back as their text, e.g. true
        // becomes "true".
        return index == null || row.isNull(index) ? null : row.optString(index);
    }

    public String getId() {
        return id;
    }

    public String getAdvertiserId() {
        return advertiserId;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public JSONArray getExtraData() {
        return extraData;
    }

    public String getData() {
        return data;
    }

    public JSONObject getExternalProperties() {
        return externalProperties;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public void setAdvertiserId(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    public void setPromoted(boolean promoted) {
        this.promoted = promoted;
    }
}
