package com.meltatra.portalserver.netfile;

import java.security.SecureRandom;

/**
Generates a random number string from a cryptographically
strong generator. The random integer is
reduced modulo 65000, multiplied by 3 and incremented
by 1.
*/
public class RandomNumber{
  private static final String sccsID = "@(#)RandomNumber.java	1.3 00/02/02 Example Vendor";

  public String randomNumbers(){
  
     SecureRandom r = new SecureRandom();
     // The result lies in 1 to 194998 and always leaves remainder 1 when divided by 3.
     String str = Integer.toString((Math.abs(r.nextInt() % 65000) * 3) + 1);
     return str;
  }
}
