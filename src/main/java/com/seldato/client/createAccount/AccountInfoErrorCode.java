/*
 * Account error codes whose integer values follow C-style enum numbering: a constant without an
 * argument takes the previous value plus one, starting at 0, and an explicit argument resets the
 * count. swigValue returns that integer and swigToEnum maps an integer back to its constant.
 */
package com.seldato.client.createAccount;

public enum AccountInfoErrorCode {
  Unknown,
  MissingParameter,
  InvalidParameter,
  Unauthorized,
  Forbidden,
  ApiDeprecated,
  CannotFulFillRequest,
  InternalServerError(100),
  EmailRequired(1001),
  EmailWrongFormat,
  EmailNotAvailable,
  PasswordRequired,
  PasswordWrongFormat,
  CountryRequired,
  CountryWrongFormat,
  DateOfBirthRequired,
  DateOfBirthInvalid,
  UsernameWrongFormat,
  UsernameNotAvailable,
  UsernameWithinPassword,
  UseOfRestrictedWord,
  FirstNameWrongFormat,
  LastNameWrongFormat,
  UserUnderAge,
  LanguageWrongFormat,
  PasswordTooWeak,
  UserThrottled(1100),
  IPThrottled,
  AccountIsUnconfirmed(1201),
  AccountIsDeactivated,
  AccountIsBanned,
  LatestLegalOptInsMustBeAccepted,
  AccountIsAlreadyActivated,
  LegalOptInsKeyRequired,
  LegalOptInsKeyInvalid,
  ProfileNotLinked,
  SecurityCodeNeeded(1300),
  SecurityChallengeNeeded;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Tries the ordinal as an index first, which works while values equal ordinals, as for 3 giving
   * Unauthorized; 1002 is past the array, so the scan finds EmailWrongFormat. No match throws.
   */
  public static AccountInfoErrorCode swigToEnum(int swigValue) {
    AccountInfoErrorCode[] swigValues = AccountInfoErrorCode.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (AccountInfoErrorCode swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + AccountInfoErrorCode.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private AccountInfoErrorCode() {
    // Numbering example: Unknown gets 0 and CannotFulFillRequest 6; after InternalServerError(100)
    // and EmailRequired(1001), EmailWrongFormat gets 1002.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private AccountInfoErrorCode(int swigValue) {
    this.swigValue = swigValue;
    // Sets the next implicit value, so IPThrottled follows UserThrottled(1100) as 1101.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private AccountInfoErrorCode(AccountInfoErrorCode swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * The counter sits in a nested class because enum constructors may not read or write the enum's
   * own non-constant static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
