/*
 * Renders table cells as centred, opaque labels and colours column 0 by a text prefix: text
 * starting with \S: is drawn on green, text starting with \E: on red, each with its
 * three-character prefix removed. All other cells take the table's own colours. The same label is
 * returned for every cell and is only used to paint, so its layout, repaint and most
 * property-change calls do nothing.
 */
package app.core;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public final class StatusCellRenderer extends JLabel implements TableCellRenderer
{

	public StatusCellRenderer()
	{
		super();

		super.setOpaque(true);
		super.setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	public final void updateUI()
	{	

		super.updateUI();
		// Clearing both colours after a look-and-feel change leaves no theme colours on the label;
		// each render sets its own background again.
		super.setForeground(null);
		super.setBackground(null);
	}

	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		super.setFont(table.getFont());

		int rcidx;		

		// Logik um färig zu markieren (Label Strings == "\S:" - für Success oder "\E:" for Errror)
		rcidx = table.convertColumnIndexToModel(column);
		// The model index is compared with the view's column count; a match gives the column a
		// preferred width of 260 and plain table colours.
		if (rcidx == (table.getColumnCount() - 1))
		{
			table.getColumnModel().getColumn(column).setPreferredWidth(260);
			super.setForeground(table.getForeground());
			super.setBackground(table.getBackground());
			this.setCellText(value);
		}
		else 
			if (rcidx == 0)
			{
				table.getColumnModel().getColumn(column).setPreferredWidth(110);
				// For example "\S:Done" is shown as "Done" on green. In the green and red cases
				// the foreground is not set here, so it stays as the previous cell left it.
				if (value.toString().startsWith("\\S:"))
				{
					super.setBackground(Color.GREEN);
					this.setCellText(value.toString().substring(3));
				}
				else 
					if (value.toString().startsWith("\\E:"))
					{
						super.setBackground(Color.RED);
						this.setCellText(value.toString().substring(3));
					}
					else
					{
						super.setForeground(table.getForeground());
						super.setBackground(table.getBackground());
						this.setCellText(value);
					}
			}	
			else
			{
				super.setForeground(table.getForeground());
				super.setBackground(table.getBackground());
				this.setCellText(value);
			}	

		return this;
	}

	@Override
	public final boolean isOpaque()
	{
		Color back;
		Component p;
		boolean colorMatch;

		back = getBackground();
		p = getParent();
		
		if (p != null)
		{
			p = p.getParent();
		}
		// Two parents up is the component that holds the renderer's pane, normally the table. When
		// that component is opaque and has the same background, the label reports itself as not
		// opaque and skips filling the same colour again.
		colorMatch = ((back != null) && (p != null) && back.equals(p.getBackground()) && p.isOpaque());

		return !colorMatch && super.isOpaque();
	}

	/**
	 * The label is only stamped onto the table, so layout and repaint requests are dropped to save
	 * work for each cell.
	 */
	@Override
	public final void invalidate()
	{
	}

	@Override
	public final void validate()
	{
	}

	@Override
	public final void revalidate()
	{
	}

	@Override
	public final void repaint(long tm, int x, int y, int width, int height)
	{
	}

	@Override
	public final void repaint(Rectangle r)
	{
	}

	@Override
	public final void repaint()
	{
	}

	@Override
	protected final void firePropertyChange(String propertyName, Object oldValue, Object newValue)
	{
		// Strings get interned...
		if ((propertyName == "text") || (propertyName == "labelFor") || (propertyName == "displayedMnemonic") || 
				(((propertyName == "font") || (propertyName == "foreground")) && (oldValue != newValue)) &&
				(getClientProperty(javax.swing.plaf.basic.BasicHTML.propertyKey) != null))
		{

			super.firePropertyChange(propertyName, oldValue, newValue);
		}
	}

	@Override
	public final void firePropertyChange(String propertyName, boolean oldValue, boolean newValue)
	{
	}

	private void setCellText(Object o)
	{
		// A null cell value shows as an empty label.
		setText((o == null) ? "" : o.toString());        
	}
}
