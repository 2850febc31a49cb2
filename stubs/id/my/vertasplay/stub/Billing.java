/*
 * Stand-in for the payment gateway (QRIS donations): a donation stays unpaid until a test's own call marks
 * it paid. Filled by the community area.
 */
package id.my.vertasplay.stub;

public final class Billing {

    final Backend b;

    Billing(Backend b) {
        this.b = b;
    }
}
