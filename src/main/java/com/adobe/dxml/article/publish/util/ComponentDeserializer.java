package com.adobe.dxml.article.publish.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.swagger.model.Content;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a page may contain one or many components. This class is used by GSON to parse content model into the api model.
 * 
 */
public class ComponentDeserializer implements JsonDeserializer<Content> {

	private static final Logger LOG = LoggerFactory.getLogger(ComponentDeserializer.class);

	public static final String TYPE_FIELD = "type";

	public static final String ATTRIBUTES_FIELD = "attrs";

	/**
	 * Each component needs "type" and "attrs"; if either is missing, get returns null and a
	 * NullPointerException escapes instead of a JsonParseException.
	 */
	@Override
	public Content deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonObject jsonObject = jsonElement.getAsJsonObject();
		Content content = new Content();

		content.setType(jsonObject.get(TYPE_FIELD).getAsString());
		content.setAttrs(loadAttrs(jsonObject.get(ATTRIBUTES_FIELD).getAsJsonObject(), context));
		return content;
	}

	private HashMap<String, Object> loadAttrs(JsonObject jsonObject, JsonDeserializationContext context) {
		HashMap<String, Object> attrs = new HashMap<String, Object>();
		for (Map.Entry<String, JsonElement> jsonAttrElement : jsonObject.entrySet()) {
			// A string, number or boolean is read as its text; a nested object, array or null is
			// kept as a map, list or null.
			JsonElement value = jsonAttrElement.getValue();
			attrs.put(jsonAttrElement.getKey(), value.isJsonPrimitive() ? value.getAsString() : context.deserialize(value, Object.class));
		}
		return attrs;
	}
}
