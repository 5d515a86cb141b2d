// Stand-in for the host server's page API (not to be had here); implemented over JCR in the stand-in host.
package com.day.cq.wcm.api;

import java.util.Collection;

/**
 * Finds, creates and deletes pages; a ResourceResolver adapts to it.
 */
public interface PageManager {

	/**
	 * @return the page at the path, or null where there is no cq:Page
	 */
	Page getPage(String path);

	/**
	 * Creates the page parentPath/name from the template's content, with the title, and saves.
	 */
	Page create(String parentPath, String name, String template, String title) throws WCMException;

	/**
	 * Only the three-argument delete here; the real PageManager also has delete(page, shallow).
	 */
	void delete(Page page, boolean shallow, boolean autoSave) throws WCMException;

	/**
	 * @return the templates whose allowedPaths let a page be made under the path
	 */
	Collection<Template> getTemplates(String parentPath);
}
