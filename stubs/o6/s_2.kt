// Stand-in for the ad and billing library's rewarded ad listener: plain, never called, since the
// stand-in shows no ad and so grants no reward.
package o6

interface s_2
