// Stand-in for the host server's page API (not to be had here); implemented over JCR in the stand-in host.
package com.day.cq.wcm.api;

/**
 * A page: a cq:Page node.
 */
public interface Page {

	String getPath();

	/**
	 * @return jcr:title of the page's jcr:content
	 */
	String getTitle();
}
