/*
 * JSONObject holding one menu category, with constructors that hand straight to JSONObject's and a
 * toString that yields the label.
 */
package uk.co.telletor.EHReader.categories;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CategoryViewItem extends JSONObject {
    public CategoryViewItem() {

    }

    public CategoryViewItem(String json) throws JSONException {
        super(json);
    }

    public CategoryViewItem(JSONObject copyFrom, String[] names) throws JSONException {
        super(copyFrom, names);
    }

    public CategoryViewItem(JSONTokener readFrom) throws JSONException {
        super(readFrom);
    }

    public CategoryViewItem(Map copyFrom) {
        super(copyFrom);
    }

    // Shows the category label, or the raw JSON when there is no label
    @Override
    public String toString() {
        String s = "";
        try{
            // A missing label key throws JSONException, caught below; the value is cast to String.
            s = (String) this.get("label");
        }catch(JSONException e){
            s = super.toString();
        }
        return s;
    }
}
