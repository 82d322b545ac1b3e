/*
 * Posts to the pak/providers endpoint and reads the JSON array it returns as MagazineProductExtsub
 * objects. Apart from the device id that every call carries, it sends no parameters.
 */
package com.zenratra.keosklib.serverapi.pak;

import android.content.Context;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductExtsub;

import java.util.List;

/**
 * Lists the subscription providers, each with whether a code of it is activated for this device.
 */
public class PrintAboConnectionListProviders extends AbstractGenericAPICall<List<MagazineProductExtsub>> {

    public PrintAboConnectionListProviders(Context context) {
        super(context, "pak/providers");
    }
}
