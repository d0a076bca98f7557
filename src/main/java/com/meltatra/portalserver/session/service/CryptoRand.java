package com.meltatra.portalserver.session.service;

import java.security.SecureRandom;

/**
 * The random source of session ids.
 */
class CryptoRand extends SecureRandom {

    CryptoRand() {
        super();
    }
}
