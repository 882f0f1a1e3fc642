/*
 * Stand-in for the billing service that the recharge page (MyPayActivity) pays through. No money moves here:
 * every payment answers unpaid. Only a test's own call to setPaidForTest(true) makes it answer paid.
 */
package billing;

public final class PayService
{
    private static boolean paid = false;
    
    private PayService()
    {
    }
    
    // for tests only
    public static void setPaidForTest(boolean answer)
    {
        paid = answer;
    }
    
    // true when the payment of price (yuan) for goods went through
    public static boolean pay(String goods, int price)
    {
        return paid;
    }
}
