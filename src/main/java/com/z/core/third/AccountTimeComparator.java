/*
 * Orders ThirdPartyAccount objects newest first: negating the timestamp difference makes a larger
 * timestamp sort earlier, so 120 comes before 100.
 */
package com.z.core.third;

import java.util.Comparator;

final class AccountTimeComparator
  implements Comparator
{
  private static int compareByTime(ThirdPartyAccount from, ThirdPartyAccount to)
  {
    return -(from.timestamp - to.timestamp);
  }
  
  public final int compare(Object lhs, Object rhs)
  {
    return compareByTime((ThirdPartyAccount)lhs, (ThirdPartyAccount)rhs);
  }
}
