package com.adobe.fmdita.service;

import com.adobe.dxml.common.dto.Tag;

public class DoxTagService {

	/**
	 * @return the tag id, namespace:path
	 */
	public static String formatTag(Tag tag) {
		// For example, namespace dxml and path topics/a give dxml:topics/a; a null part is written
		// as "null".
		return tag.getNamespace() + ":" + tag.getPath();
	}
}
