// Stand-in for the ad and billing library's rewarded ad: plain, holds nothing; no ad is ever
// loaded.
package o6

class u_2
