package app.core;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ScrollToEndAction implements ActionListener
{
    private HexUploadPanel target;

    ScrollToEndAction(HexUploadPanel target) {
        this.target = target;
    }

    public final void actionPerformed(ActionEvent e) {
        // updateUI runs first so the scroll bar maximum reflects new content. After scrolling,
        // scrollToEndTimer is stopped.
        target.hexScrollPane.updateUI();
        target.hexScrollPane.getViewport().setViewPosition(
                                                           new Point(0, target.hexScrollPane.getVerticalScrollBar()
                                                                   .getMaximum()));
        target.scrollToEndTimer.stop();
    }
}
