/*
 * Logs in a service resource resolver for the given sub-service when constructed and closes it in
 * close, so a try-with-resources block bounds its lifetime. getResolver hands out that one
 * resolver.
 */
package com.adobe.fmdita.common;

import java.util.Collections;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;

/**
 * A service resource resolver for a sub-service, closed by try-with-resources.
 */
public class ClosableResolver implements AutoCloseable {

	private final ResourceResolver resolver;

	public ClosableResolver(ResourceResolverFactory resolverFactory, String subService) throws LoginException {
		// A LoginException from the factory leaves the constructor, so no object exists that would
		// need closing.
		resolver = resolverFactory.getServiceResourceResolver(
				Collections.singletonMap(ResourceResolverFactory.SUBSERVICE, subService));
	}

	public ResourceResolver getResolver() {
		return resolver;
	}

	@Override
	public void close() {
		resolver.close();
	}
}
