package service.provider;

import app.coroutines.i_2;

/**
 * Implementers supply the result. Nothing here limits when or how often.
 */
public interface ResultProvider {
    i_2 getResult();

}
