// Stand-in for StartCheckoutEvent of the Answers kit of the Fabric SDK (not served): a checkout
// that was started.
package com.crashlytics.android.answers;

import java.math.BigDecimal;

public class StartCheckoutEvent extends AnswersEvent {

    public void putItemCount(int itemCount) {
        attributes.put("itemCount", itemCount);
    }

    public void putTotalPrice(BigDecimal totalPrice) {
        attributes.put("totalPrice", totalPrice);
    }
}
