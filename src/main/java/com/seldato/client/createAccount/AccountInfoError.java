/*
 * Mutable holder for one account-information error: a code, the field concerned, a message and a
 * suggested value, each null until its setter is called.
 */
package com.seldato.client.createAccount;

public class AccountInfoError {
  private AccountInfoErrorCode mErrorCode;
  private String mField;
  private String mMessage;
  /**
   * Holds a replacement value for the field when one is offered.
   */
  private String mValueSuggestion;
  public AccountInfoError() {

  }
  public AccountInfoErrorCode getErrorCode(){
    return mErrorCode;
  }
  public String getField(){
    return mField;
  }
  public String getMessage(){
    return mMessage;
  }
  public String getValueSuggestion(){
    return mValueSuggestion;
  }
  public void setErrorCode(AccountInfoErrorCode errorCode){
    mErrorCode = errorCode;
  }
  public void setField(String field){
    mField = field;
  }
  public void setMessage(String message){
    mMessage = message;
  }
  public void setValueSuggestion(String valueSuggestion){
    mValueSuggestion =  valueSuggestion;
  }
}
