/*
 * Builds JCR child nodes under a given container node from a list of Dox Content items, as
 * DoxPageService.replaceComponents does after removing the token component. Each item with a type
 * becomes one child whose sling:resourceType is that type, with its attributes copied on as
 * properties. Nodes are only added, never saved here, so the caller must save the session.
 */
package com.adobe.dxml.article.publish.service;

import com.adobe.fmdita.exception.ApplicationException;

import io.swagger.model.Content;

import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true, service = DoxComponentMapperService.class)
public class DoxComponentMapperService {

    private final Logger LOG = LoggerFactory.getLogger(DoxComponentMapperService.class);

    @Reference
    private ResourceResolverFactory resolverFactory;

    /**
     * Parse the Dox component and extract parameters to build the JCR equivalent node.
     * 
     * @param containerNode Node the component nodes are added to.
     * @param content       Dox components to create.
     * @throws ApplicationException
     */

    public void map(Node containerNode, List<Content> content) throws ApplicationException {
        // Counts only items that have a type, so names stay consecutive across skipped items;
        // types ending in text then image give text-1 and image-2.
        int i = 0;
        try {
            for (Content curComponent : content) {
                LOG.debug("Creating component: {}", curComponent);

                String type = curComponent.getType();
                if (type != null) {
                    // lastIndexOf returns -1 when there is no slash, so a bare type such as title
                    // yields title-1.
                    String nodeName = type.substring(type.lastIndexOf('/') + 1) + "-" + String.valueOf(++i);
                    Node curNode = containerNode.addNode(nodeName);

                    curNode.setProperty("sling:resourceType", type);
                    if (curComponent.getAttrs() != null) {
                        for (Map.Entry<String, Object> entry : curComponent.getAttrs().entrySet()) {
                            setNodeProperty(entry, curNode);
                        }
                    }
                } else {
                    LOG.warn("Unsupported type detected: '{}', skipping...", type);
                }
            }
        } catch (Exception e) {
            // Any failure, including a null content list, surfaces as one ApplicationException;
            // nodes already added are not removed here.
            throw new ApplicationException("Error: while adding components to container node ", e);
        }
    }

    /**
     * Only Boolean, Double and String values are written; any other value, including null, is
     * skipped without a log.
     */
    private void setNodeProperty(Map.Entry<String, Object> attribute, Node curNode) throws RepositoryException {
        Object value = attribute.getValue();
        String key = attribute.getKey();
        if (value instanceof Boolean) {
            curNode.setProperty(key, (Boolean) value);
        } else if (value instanceof Double) {
            curNode.setProperty(key, (Double) value);
        } else if (value instanceof String) {
            curNode.setProperty(key, (String) value);
        }
    }
}
