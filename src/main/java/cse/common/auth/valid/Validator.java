/*
 * Defines the contract for request checks, which build a ValidResult future from the headers,
 * method, path, client address and token pair. order() reports which of the numbered slots below
 * an implementation takes.
 */
package cse.common.auth.valid;

import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Validator {

    Logger LOGGER = LoggerFactory.getLogger(Validator.class);

    /**
     * Slot values run from 0 to 5; RealNameValidator returns REAL_NAME and TagValidator returns
     * TAG.
     */
    int PRE = 0;

    int REAL_NAME = 1;
    int TAG = 2;

    int PHYSICAL_ENGINE = 3;
    // Decision point service
    int PDP = 4;
    int ROLE = 5;

    Future<ValidResult> valid(
            MultiMap headers,
            HttpMethod method,
            String path,
            String remoteAddr,
            TokenPair tokenPair);

    int order();
}
