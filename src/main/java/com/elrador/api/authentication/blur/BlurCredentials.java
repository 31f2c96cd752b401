/*
 * Holds one account's connection details and credentials, all set once by the constructor, and
 * exports the non-null values as a string-keyed map; only email and password have their own
 * getters.
 */
package com.elrador.api.authentication.blur;

import java.util.HashMap;
import java.util.Map;

public class BlurCredentials {
  private String hostname;
  private String email;
  private String password;
  private String name;
  private String userName;
  private String accountId;
  private String token;
  
  
  public BlurCredentials(String hostname, String email, String password, String name, String userName, String accountId, String token) {
    this.hostname = hostname;
    this.email = email;
    this.password = password;
    this.name = name;
    this.userName = userName;
    this.accountId = accountId;
    this.token = token;
  }
  
  /**
   * Builds a new map on each call, skipping every null field, so an all-null instance yields an
   * empty map; accountId is stored under the user-id key.
   */
  public Map<String, Object> getInfo() {
    Map<String, Object> results = new HashMap<String, Object>();
    if (hostname != null) {
      results.put("blur_hostname", hostname);
    }
    if (email != null) {
      results.put("blur_email", email);
    }
    if (name != null) {
      results.put("blur_name", name);
    }
    if (password != null) {
      results.put("blur_password", password);
    }
    if (userName != null) {
      results.put("blur_username", userName);
    }
    if (accountId != null) {
      results.put("blur_user_id", accountId);
    }
    if (token != null) {
      results.put("blur_auth_token", token);
    }
    return results;
  }

  public String getEmail() {
    return email;
  }

  public String getPassword() {
    return password;
  }

}
