/*
 * Wraps one availability request and the provider that answers it as a Callable, so running call
 * yields the provider's avail response or throws its exception.
 */
package org.obtedex.interlibrary.action.avail;

import java.util.concurrent.Callable;

import org.obtedex.interlibrary.Provider;

public class AvailAction implements Callable<AvailResponse> {

    private final Provider provider;

    private final AvailRequest request;

    public AvailAction(Provider provider, AvailRequest request) {
        this.provider = provider;
        this.request = request;
    }

    @Override
    public AvailResponse call() throws Exception {
        return provider.avail(request);
    }
}
