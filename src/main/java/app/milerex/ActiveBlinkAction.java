package app.milerex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ActiveBlinkAction implements ActionListener {
    private MilerexPanel owner;

    ActiveBlinkAction(MilerexPanel owner) {
        this.owner = owner;
    }

    /**
     * While command is not 0xff, each tick flips the net-active state. At 0xff it can only switch
     * it off, never on.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        if (owner.command != 0xff) {
            if (owner.activeCheckBox.isSelected()) {
                owner.setNetActive(false);
            } else {
                owner.setNetActive(true);
            }
        } else if (owner.activeCheckBox.isSelected()) {
            owner.setNetActive(false);
        }
    }
}
