package com.cleversolutions.ads.bidding;

/**
 * Result of an auction told to a bidder: the loss reason (102 lost to a higher bid, 103 lost to
 * the waterfall), the clearing price and the winning network.
 */
public class AuctionNotice {
    private final int reason;
    private final double price;
    private final String winner;

    public AuctionNotice(int reason, double price, String winner) {
        this.reason = reason;
        this.price = price;
        this.winner = winner;
    }

    public int getReason() {
        return reason;
    }

    public double getPrice() {
        return price;
    }

    public String getWinner() {
        return winner;
    }
}
