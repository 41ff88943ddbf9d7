/*
 * Background job that builds a triplet by running a decoder over a product list:
 * BillingProductManager.createPairSource hands it to the billing client's executor, and
 * doInBackground takes the list from the pair's first element and the Decoder from its second.
 */
package com.solrozo.qcm.monetizations.app.engines;

import android.util.Pair;

import app.cache.ButtonSpec;

import com.quasatro.core.interfaces.Decoder;

import decoding.DecodeException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jobs.ComputeTask;

import async.AsyncTask;

class DecodeTask extends ComputeTask {
    final BillingProductManager owner;
    final Pair input;

    DecodeTask(BillingProductManager manager, Pair pair) {
        super();
        owner = manager;
        input = pair;
    }

    @Override
    protected ButtonSpec doInBackground(AsyncTask.PromiseArgs args)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, DecodeException {
        // Any exception the decoder throws leaves doInBackground unchanged.
        return (ButtonSpec) ((Decoder) input.second).decode((List) input.first);
    }
}
