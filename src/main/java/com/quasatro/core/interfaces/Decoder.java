/*
 * Generic one-step conversion of an Input value into an Output value.
 */
package com.quasatro.core.interfaces;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import decoding.DecodeException;

public interface Decoder<Output, Input> {
    /**
     * Callers must handle every listed I/O, key, cipher or DecodeException failure unless an
     * implementation declares fewer, as the marks policy decoder does.
     */
    Output decode(Input input) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, DecodeException;
}
