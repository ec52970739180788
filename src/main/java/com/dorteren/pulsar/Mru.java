/*
 * Shows a list of recent file names as items of a parent JMenu, followed by a separator and a
 * "clear list" item. setMenu moves the items between menus. add appends below older entries, while
 * addToTop inserts at the top and trims the list to maxCount; clear empties both the list and the
 * menu. A click on any entry is forwarded to the single listener given to setActionListener.
 */
package com.dorteren.pulsar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

//Набор данных Most Recently Used (MRU)
//класс для отображения в меню набора последних открытых и сохраненных файлов.
public class Mru {
	/**
	 * This stays null until setMenu is called. Until then the methods update only the list and
	 * skip the menu.
	 */
	private JMenu menu = null;
	private JSeparator separator = new JSeparator();
	private JMenuItem clearMenuItem = new JMenuItem();
	private ArrayList<JMenuItem> list = new ArrayList<JMenuItem>();
	private int	   maxCount = 4;	
	private  ActionListener actionListener = null;

	public Mru() {
		clearMenuItem.setEnabled(false);
		// Picking the clear item empties the whole list through clear().
		clearMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearMenuItem_actionPerformed(e);
			}
		});
	}
	//--------------------------------------------
	private void clearMenuItem_actionPerformed(ActionEvent e) {
		clear();
	}
	//--------------------------------------------
	public  int getCount() {
		return list.size();
	}
	public JMenuItem getItem(int index) {
		return list.get(index);
	}
	//--------------------------------------------
	//Устанавливает "родительское" меню, для которого данный класс выполняет роль MRU
	public void setMenu(JMenu menu) {
		// The items, separator and clear item are taken off the old menu, then appended to the new
		// one in list order, with the separator and clear item last.
		if (this.menu != null) {
			this.menu.remove(clearMenuItem);
			this.menu.remove(separator);
			for (int i =0; i < getCount(); i ++ ) {
				this.menu.remove(getItem(i));
			}
		}
		this.menu = menu;
		if (this.menu != null) {
			for (int i =0; i < getCount(); i ++ ) {
				this.menu.add(getItem(i));
			}
			this.menu.add(separator);
			this.menu.add(clearMenuItem);
		}
	}
	//--------------------------------------------
	public int getMaxCount() {
		return maxCount;
	}
	/**
	 * A smaller value does not drop existing entries: add stops accepting new ones, and the next
	 * addToTop trims the list.
	 */
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	//--------------------------------------------
	protected JMenuItem createMenuItem(String text) {
		JMenuItem menuItem = new JMenuItem(text);
		menuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menuItem_actionPerformed(e);
			}
		});
		return menuItem;
	}	
	//--------------------------------------------
	public void add(String text) {
		// When the list is full the text is silently ignored. The index getItemCount() - 2 puts
		// the item just before the separator and clear item, which setMenu appended last.
		if(this.getCount() >= maxCount) return;
		JMenuItem menuItem = createMenuItem(text);
		list.add(menuItem);
		if (menu != null) {
			menu.add(menuItem,menu.getItemCount()-2);
		}
		clearMenuItem.setEnabled(true);
	}
	//--------------------------------------------
	//Добавляет заданную строку(путь+имя) в самую вверх списка в меню.
	public void addToTop(String text) {
		// Removes entries from the end until maxCount - 1 remain, making room for the new one;
		// with maxCount 4 and four entries, only index 3 is removed. The i < 0 check ends the loop
		// when maxCount is 0 or less.
		for (int i = getCount() - 1; i >= maxCount - 1; i -- ) {
			if (i < 0) break;
			if (menu != null) {
				menu.remove(getItem(i));
			}
			list.remove(i);
		}
		// There is no check for an entry with the same text, so the same path can appear twice.
		// When maxCount is 0 or less, nothing is added.
		if(this.getCount() < maxCount) {
			JMenuItem menuItem = createMenuItem(text);
			list.add(0, menuItem);
			if (menu != null) {
				// Index 0 puts the item at the very top of the parent menu, above any items it
				// held before setMenu.
				menu.add(menuItem, 0);
			}
		}
		clearMenuItem.setEnabled(getCount() > 0);
	}
	//--------------------------------------------*
	//внутренний слушатель для пунктов меню.
	protected void menuItem_actionPerformed(ActionEvent e) {
		// The event's source is the clicked menu item, so the listener can read the entry's text
		// from it.
		if (actionListener != null) {
			actionListener.actionPerformed(e);
		}

	}
	//--------------------------------------------
	public void remove(int index) {
		JMenuItem menuItem = getItem(index);
		list.remove(index);
		if (menu != null) {
			menu.remove(menuItem);
			if (getCount() == 0) {
				clearMenuItem.setEnabled(false);
			}
		}
	}
	//--------------------------------------------
	public void remove(JMenuItem menuItem) {
		list.remove(menuItem);
		if (menu != null) {
			menu.remove(menuItem);
		}
		clearMenuItem.setEnabled(getCount() > 0);
	}
	//--------------------------------------------
	//Устанавливает текст для пункта "Очистить список"
	public void setEmptyMenuItemText(String text) {
		clearMenuItem.setText(text);
	}
	//--------------------------------------------
	// Установка обработчика событий(нажатие пункта меню)
	public void setActionListener(ActionListener listener) {
		actionListener = listener;
	}
	//--------------------------------------------
	//Очищает список и удаляет его пункты из "родительского" меню
	public void clear() {
		if (menu != null) {
			// The loop runs from the end, and the list is cleared only afterwards, so getItem(i)
			// stays valid during removal.
			for (int i =  getCount() - 1; i >= 0; i--) {
				menu.remove(getItem(i));
			}
		}
		list.clear();
		clearMenuItem.setEnabled(false);
	}
}
