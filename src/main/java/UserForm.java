/*
 * Asks for the player's name and email, prefilled from the stored record when there is one. OK
 * hands over to the menu canvas. saveDetails copies the field values back and builds userData,
 * three pairs each encoded with PizzaManiaCanvas.urlEncode.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The player's name and email. OK goes on to the country selection (state 60) of the menu canvas.
 */
public class UserForm extends Form implements CommandListener {

    TaxiRace midlet;
    TextField nameField, emailField;
    String userName, email, country, userData;
    boolean submitPending;

    UserForm(TaxiRace midlet) {
        super("Your details");
        this.midlet = midlet;
        // The stored record reads "name::email::country::".
        String record = midlet.scoreStore.userRecord;
        if (record != null) {
            // Example "Ann::a@b::UK::": end is 3, so the name is "Ann". The email runs from 5 to
            // the next separator at 8, giving "a@b", and end becomes 8. The country runs from 10
            // to 12, giving "UK".
            int end = record.indexOf("::");
            userName = record.substring(0, end);
            email = record.substring(end + 2, end = record.indexOf("::", end + 2));
            country = record.substring(end + 2, record.indexOf("::", end + 2));
        }
        // A null userName or email leaves the field empty. The fields accept at most 32 and 64
        // characters.
        nameField = new TextField("Name", userName, 32, TextField.ANY);
        emailField = new TextField("Email", email, 64, TextField.EMAILADDR);
        append(nameField);
        append(emailField);
        addCommand(new Command("OK", Command.OK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // The command is not checked, because OK is the only command added.
        midlet.menuCanvas.state = 60;
        midlet.display.setCurrent(midlet.menuCanvas);
    }

    void saveDetails() {
        userName = nameField.getString();
        email = emailField.getString();
        userData = "name=" + PizzaManiaCanvas.urlEncode(userName) + "&email=" + PizzaManiaCanvas.urlEncode(email)
                + "&country=" + PizzaManiaCanvas.urlEncode(country);
    }
}
