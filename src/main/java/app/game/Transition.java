/*
 * An LCDUI form with two name fields, each prefilled with a default and limited to 20 characters,
 * plus OK and Cancel commands. The constructor needs Mid.instance to get the Display, and it puts
 * focus on the first field. The chosen names, or the defaults on skip, are stored on
 * Mid.gameCanvas, after which the display switches to that canvas and done is set.
 */
package app.game;

import game.main.Mid;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// Form asking for the names of the two protagonists
public final class Transition extends Form implements CommandListener {
    public Display display;
    private Command okCommand;
    private Command skipCommand;
    private TextField maleNameField = new TextField("男主角:", "陆凌轩", 20, TextField.ANY);
    private TextField femaleNameField = new TextField("女主角", "西施", 20, TextField.ANY);
    public boolean done;
    
    public Transition() {
        super("请输入主角的名字");
        this.okCommand = new Command("确定", Command.OK, 1);
        this.skipCommand = new Command("跳过", Command.CANCEL, 1);
        append(this.maleNameField);
        append(this.femaleNameField);
        append("按右键可跳过");
        addCommand(this.okCommand);
        addCommand(this.skipCommand);
        setCommandListener(this);
        this.display = Display.getDisplay(Mid.instance);
        this.display.setCurrentItem(this.maleNameField);
    }
    
    /**
     * maleName receives the male name and femaleName the female one. Skipping uses the same
     * defaults the fields start with.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == this.okCommand) {
            Mid.gameCanvas.maleName = this.maleNameField.getString();
            Mid.gameCanvas.femaleName = this.femaleNameField.getString();
        } else if (cmd == this.skipCommand) {
            Mid.gameCanvas.maleName = "陆凌轩";
            Mid.gameCanvas.femaleName = "西施";
        } else {
            return;
        }
        // Any other command returns above, so the screen changes and done becomes true only after
        // OK or skip.
        this.display.setCurrent(Mid.gameCanvas);
        this.done = true;
    }
}
