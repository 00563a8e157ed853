// Stand-in for the TikTok Business SDK's com.tiktok.appevents.contents.TTPurchaseEvent: the
// standard "Purchase" event with description, currency, value, contents and content type.
package com.tiktok.appevents.contents;

import com.tiktok.appevents.base.TTBaseEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPurchaseEvent extends TTBaseEvent {
    private TTPurchaseEvent(JSONObject properties) {
        super("Purchase", "", properties);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final JSONObject properties = new JSONObject();

        public Builder setDescription(String description) {
            return put("description", description);
        }

        public Builder setCurrency(TTContentsEventConstants.Currency currency) {
            return put("currency", currency.name());
        }

        public Builder setValue(double value) {
            return put("value", value);
        }

        public Builder setContents(TTContentParams... contents) {
            JSONArray array = new JSONArray();
            for (TTContentParams content : contents) {
                array.put(content.json);
            }
            return put("contents", array);
        }

        public Builder setContentType(String contentType) {
            return put("content_type", contentType);
        }

        public TTPurchaseEvent build() {
            return new TTPurchaseEvent(properties);
        }

        private Builder put(String key, Object value) {
            try {
                properties.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }
}
