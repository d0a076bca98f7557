package com.meltatra.portalserver.gateway.cert;

import com.netscape.jss.util.Password;
import com.netscape.jss.util.PasswordCallback;
import com.netscape.jss.util.PasswordCallbackInfo;

/**
 * Answers every password prompt with the same fixed string. A rejected password is offered again
 * unchanged, and GiveUpException is never thrown.
 */
public class CertAdminPasswordCallback 
	implements PasswordCallback
{

  private String password;

  public CertAdminPasswordCallback(String password) {
    this.password = password;
  }

  /*
  * Gets called when the library needs a password again
  * after an earlier attempt was not correct.
  */
  public Password getPasswordAgain(PasswordCallbackInfo info)
         throws PasswordCallback.GiveUpException {
    return new Password(password.toCharArray());
  }

  /*
  * Gets called when the library needs a password.
  *
  * If the password is not correct, the library will call
  * getPasswordAgain.
  */
  public Password getPasswordFirstAttempt(PasswordCallbackInfo info)
         throws PasswordCallback.GiveUpException {
    return new Password(password.toCharArray());
  }

}
