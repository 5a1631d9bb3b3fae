package com.cleversolutions.ads.bidding;

/**
 * Result of an auction told to a bidder: the loss reason (102 lost to a higher bid, 103 lost to
 * the waterfall) and the clearing price. The winning network is not handed on to the bidder.
 */
public class AuctionNotice {
    private final int reason;
    private final double price;

    public AuctionNotice(int reason, double price, String winner) {
        this.reason = reason;
        this.price = price;
    }

    public int getReason() {
        return reason;
    }

    /**
     * The price fills ${AUCTION_PRICE} in the loss URL, and the reason fills ${AUCTION_LOSS}.
     */
    public double getPrice() {
        return price;
    }
}
