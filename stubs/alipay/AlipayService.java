package alipay;

import android.app.Activity;

/**
 * Stand-in for the Alipay payment service, which can't be reached here. It takes no payment and
 * answers unpaid (0); only a test's own call to setAnswer can make it answer paid (1).
 */
public final class AlipayService {

    private static int answer = 0;

    public static int pay(Activity activity, int plan) {
        return answer;
    }

    public static void setAnswer(int value) {
        answer = value;
    }
}
