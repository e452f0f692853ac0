/*
 * Single-method source of a ListenableFuture whose value type is unspecified.
 */
package service.provider;

import com.google.common.util.concurrent.ListenableFuture;

public interface ResultProvider {
    ListenableFuture getResult();

}
