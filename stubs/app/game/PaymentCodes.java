package app.game;

/*
 * Stand-in for the SMS billing service's code builder, which can't be had. It holds no service
 * numbers or billing codes of its own: every field is built plainly from the arguments that
 * GameCore passes, e.g. build("143", "001", "04", "000", "2"). GameCore copies the fields into
 * the canvas and SmsPaymentScreen sends backupCode as a text message to primaryCode.
 */
public final class PaymentCodes {

  public String primaryCode;   // SMS address the screen opens (canvas.labelBuffer)
  public String backupCode;    // text of the message (canvas.nameBuffer)
  public String sendCode;      // shown to the player on the confirmation screen (canvas.infoText)
  public String countryCode;   // backup address (canvas.hintText)
  public String operatorCode;  // backup message text (canvas.promptText)
  public int shortCode;        // price per message in yuan (canvas.cursorY; 1 = three-message flow)
  public int serviceCode;      // number of messages (canvas.cursorX)

  public static PaymentCodes build(String service, String game, String item, String channel, String price) {
    PaymentCodes codes = new PaymentCodes();
    codes.primaryCode = "sms://" + service;
    codes.backupCode = game + item + channel;
    codes.sendCode = codes.backupCode;
    codes.countryCode = codes.primaryCode;
    codes.operatorCode = codes.backupCode;
    codes.shortCode = Integer.parseInt(price);
    codes.serviceCode = 1;
    return codes;
  }
}
