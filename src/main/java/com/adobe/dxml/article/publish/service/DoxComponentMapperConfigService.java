/*
 * Reads the component-mapping JSON as raw text from the repository and returns it inside an API
 * response. loadMapperConfig opens a resolver for the fmdita-serviceuser subservice, tries the
 * /apps copy first and falls back to /libs, then reads the jcr:data property of the file's
 * jcr:content node as a string. getMapperConfig reports status 200 with that text, or throws
 * DoxApiException when no text was found.
 */
package com.adobe.dxml.article.publish.service;

import com.adobe.dxml.common.status.StatusUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.exception.DoxApiException;

import io.swagger.model.ApiComponentMapperResponse;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get the component mapper config json file from the repository. The json conf file takes precedence if
 * the file got provided in the project i.e. /apps
 */

@Component(service = DoxComponentMapperConfigService.class)
public class DoxComponentMapperConfigService {

    private final Logger LOG = LoggerFactory.getLogger(DoxComponentMapperConfigService.class);

    public static final String APPS_MAPPER_CONFIG_PATH = "/apps/fmdita/config/component-mapping.json";
    public static final String LIBS_MAPPER_CONFIG_PATH = "/libs/fmdita/config/component-mapping.json";

    /**
     * Injected by OSGi; loadMapperConfig uses it to open a service-user resolver on each call.
     */
    @Reference
    private ResourceResolverFactory resolverFactory;

    public ApiComponentMapperResponse getMapperConfig() {
        String componentMapperConfig = loadMapperConfig();
        ApiComponentMapperResponse apiResponse = new ApiComponentMapperResponse();
        apiResponse.setConfig(componentMapperConfig);

        // A null here covers every failure in loadMapperConfig: neither file exists, the node has
        // no jcr:data, or login or repository access failed.
        if (componentMapperConfig != null) {
            apiResponse.setStatus(StatusUtils.getStatus200("Config found"));
        } else {
            throw new DoxApiException("Unable to find config");
        }

        return apiResponse;
    }

    private String loadMapperConfig() {
        String componentMapperConfig = null;
        try (ClosableResolver resolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
            ResourceResolver resourceResolver = resolver.getResolver();
            // Checking /apps before /libs lets a project-provided file override the default one.
            Resource resource = resourceResolver.getResource(APPS_MAPPER_CONFIG_PATH + "/jcr:content");
            if (resource == null) {
                resource = resourceResolver.getResource(LIBS_MAPPER_CONFIG_PATH + "/jcr:content");
            }
            if (resource != null) {
                Node configNode = resource.adaptTo(Node.class);
                if (configNode != null && configNode.hasProperty("jcr:data")) {
                    componentMapperConfig = configNode.getProperty("jcr:data").getString();
                }
            }
        } catch (RepositoryException | LoginException ex) {
            // Logged only at debug level; the caller sees just a missing config and throws.
            LOG.debug("Component mapping could not be loaded.", ex);
        }
        return componentMapperConfig;
    }
}
