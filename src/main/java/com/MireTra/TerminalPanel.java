/*
 * Hosts a JavaFX terminal view (a JFXPanel whose scene root is a Terminal) in a Swing panel, with
 * a scroll pane, a separate vertical scroll bar, and a bottom tool panel that holds a search row
 * and an info label. Key events on the terminal view are filtered here: Ctrl+Shift+F opens search,
 * Ctrl+Shift+C copies, and other keys are consumed or let through depending on mode. Scroll
 * positions flow from Terminal through ScrollChangeInterface to the scroll bar on the Swing
 * thread. Drags on the scroll bar flow back to the terminal, throttled, on the JavaFX thread.
 * restartTerminal and showEmptyPanel swap in a newly built Terminal, so mTerminal must always be
 * read at the time of use rather than cached.
 */
package com.MireTra;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class TerminalPanel extends JPanel {
	
	JButton nextButton;
	JButton prevButton;
	JButton highlightTextButton;
	JTextField textSearch;
	JPanel mToolPanel;
	JPanel mSearchFieldPane;
	JPanel mInfoPane;
	JLabel mInfoLable;
    Terminal mTerminal;
    /**
     * Static, so every panel shares it; the constructor sets it to false when the default locale's
     * country is CN, and nothing shown sets it back to true.
     */
    static boolean bEnglish = true;
    JScrollBar mScrollBar;
    public int mTabIndex = 0;
    boolean mDebug = false;
    /**
     * True only while onScrollChange is writing the bar's maximum and value, so the adjustment
     * listener does not echo those programmatic changes back to the terminal as setRowTop calls.
     */
    boolean mSetScroolBarValue = false;
    public JScrollPane mScrollPane;
    TerminalBuilder mTerminalBuilder;
    /**
     * Largest width seen so far; the preferred width of the terminal view only ever grows.
     */
    int preferWidth = -1;
    /*
     * 一些功能，比如输入需要截取所有的键盘按键
     */
    public boolean mCaptureAllKeyEvents = false;
    /**
     * Links the terminal back to this panel first, then builds the layout, search row, info row,
     * key handling and scroll syncing; the context menu is set up last, on a later Swing event.
     */
    public TerminalPanel(Terminal terminal, JFXPanel jfxPanel, TerminalBuilder terminalBuilder) {
        super(new BorderLayout());
        mTerminal = terminal ;
        terminal.mTerminalPanel = this;
        mTerminalBuilder = terminalBuilder;
        
        mScrollPane = new JScrollPane(jfxPanel);
        mScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        mScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        add(mScrollPane, BorderLayout.CENTER);
		jfxPanel.requestFocusInWindow();
		jfxPanel.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
            	int width = e.getComponent().getBounds().width;
            	// The preferred width only grows: after resizes to 800 and then 600, it stays 800,
            	// and the horizontal bar (AS_NEEDED) lets the user scroll across the extra 200
            	// pixels.
            	if(width > preferWidth) {
            		jfxPanel.setPreferredSize(new Dimension(width, -1));
            		preferWidth = width;
            	}
            	
            	System.out.println("componentResized:" + mScrollPane.getViewport().getWidth()+"--" + String.valueOf(mScrollPane.getWidth()));
            	super.componentResized(e);
            }
            
        } );
		
		mScrollBar = new JScrollBar(JScrollBar.VERTICAL);
		mScrollBar.setMinimumSize(new Dimension(1000, 24));
        add(mScrollBar,BorderLayout.EAST);
        
        Locale mLocale = Locale.getDefault();
		// Only the default locale's country is checked; any other country leaves the English
		// strings in use.
		if (mLocale.getCountry().equals("CN")) {
			bEnglish = false;
		}
		
		/*
		 * 搜索显示区
		 */
		mToolPanel = new JPanel(new BorderLayout(0, 0));
		
		mSearchFieldPane = new JPanel(new BorderLayout(0, 0));
		textSearch = new JTextField(20);
		textSearch.addKeyListener(new KeyListener ()
			{

					@Override
					public void keyTyped(KeyEvent e) {
					
					}

					@Override
					public void keyPressed(KeyEvent e) {
						// Escape acts only while the search row is shown: it hides the row, clears
						// the highlight, consumes the key and returns focus to the terminal view
						// in the viewport.
						if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
						{
							if(mSearchFieldPane.isVisible())
							{
								mSearchFieldPane.setVisible(false);
								updateToolPanel();
								mTerminal.closeSearchHighlight();
								e.consume();
								mScrollPane.getViewport().getView().requestFocusInWindow();
							}
						}
						else if(e.getKeyCode() == KeyEvent.VK_ENTER)
						{
							// Enter repeats a forward search by clicking the next button.
							nextButton.doClick();
						}
					}

					@Override
					public void keyReleased(KeyEvent e) {
						
					}
				});
		
	
	    JButton closeButton = new JButton(new ImageIcon(Terminal.class.getResource("images/browser_close.png")));
	    closeButton.setMargin(new Insets(0, 0, 0, 0));
	    closeButton.setContentAreaFilled(false);
	    closeButton.setBorderPainted(false);		
	    mSearchFieldPane.add(closeButton, BorderLayout.WEST);	
	
		mSearchFieldPane.add(textSearch, BorderLayout.WEST);
		nextButton = new JButton(new ImageIcon(Terminal.class.getResource("images/search_next.png")));
	
	
		mSearchFieldPane.add(nextButton, BorderLayout.EAST);		
			
		prevButton = new JButton(new ImageIcon(Terminal.class.getResource("images/search_prev.png")));
	
		mSearchFieldPane.add(prevButton, BorderLayout.EAST);	
		
		highlightTextButton = new JButton(new ImageIcon(Terminal.class.getResource("images/highlight_text.png")));
	
		mSearchFieldPane.add(highlightTextButton, BorderLayout.EAST);
		
		// FlowLayout ignores the BorderLayout constraints used above and lays out the children
		// left to right in the order they were added: close, text field, next, previous,
		// highlight.
		mSearchFieldPane.setLayout(new FlowLayout(FlowLayout.LEFT));
		mToolPanel.add(mSearchFieldPane, BorderLayout.SOUTH);
		// Hidden until Ctrl+Shift+F or showSearchPanel shows it.
		mSearchFieldPane.setVisible(false);
	
		/*
		 * 信息显示区
		 */
		mInfoLable = new JLabel("");
	
		mInfoPane = new JPanel(new BorderLayout(0, 0));
		mInfoPane.add(mInfoLable, BorderLayout.CENTER);
		
		mToolPanel.add(mInfoPane, BorderLayout.NORTH);
		
		add(mToolPanel, BorderLayout.SOUTH);
		
		/*
		 * 显示正在打开终端的提示
		 */
		showInfo(bEnglish ? "Loading Terminal,please wait..." : "正在打开终端,请等待...");
		
		nextButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e) {
				// The query is read and the search is run on the JavaFX thread; an empty field
				// does nothing, and true asks for a forward search.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						String strSearch = textSearch.getText();
						if(!strSearch.isEmpty())
						{
							mTerminal.onSearch(strSearch, true);
						}
					}
				});		
			}
			
		});
		
		prevButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e) {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						String strSearch = textSearch.getText();
						if(!strSearch.isEmpty())
						{
							// false asks onSearch for a backward search.
							mTerminal.onSearch(strSearch, false);
						}
					}
				});
			}
			
		});
		
		highlightTextButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e) {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						String strSearch = textSearch.getText();
						if(!strSearch.isEmpty())
						{
							// The highlight receives the lower-cased query, while next and
							// previous pass the text exactly as typed.
							mTerminal.getTerminal().call("highLightSearch", strSearch.toLowerCase());
						}
					}
				});	
			}
			
		});
		
		closeButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e) {
				// Does what Escape does in the text field, but without checking whether the row is
				// visible.
				mSearchFieldPane.setVisible(false);
				updateToolPanel();
				mTerminal.closeSearchHighlight();
				mScrollPane.getViewport().getView().requestFocusInWindow();
			}
		});
		
        // This listener sits on the view; restartTerminal copies it onto each replacement view.
        jfxPanel.addKeyListener(new KeyListener() {
        	/*
        	 *  消费键盘事件；非备用模式下组合键放行
        	 */
          @Override
          public void keyTyped(KeyEvent e) 
          {
          	  e.consume();
          }
          
          @Override
          public void keyPressed(KeyEvent e) 
          {
        	  // The two Ctrl+Shift shortcuts are checked before capture mode or alternate mode, so
        	  // they work in every mode.
        	  if(e.isControlDown())
        	  {
        		  if(e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_F)
        		  {
					  mSearchFieldPane.setVisible(true);
					  updateToolPanel();
					  
					  textSearch.requestFocus();
					  textSearch.requestFocusInWindow();
					  
					  e.consume();
        			  return;			  
        		  }
        		  else if(e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_C)
        		  {
					  // Copying runs on the JavaFX thread because it reads the terminal's
					  // selection there.
					  Platform.runLater(new Runnable() {
	        			  public void run() {
	        				  getTerminal().onCopy(); 
	        			  }	        			  
	        		  });
					  e.consume();
        			  return;			  
        		  }
        	  }
			  
			  // In capture mode every other key press is consumed.
			  if(mCaptureAllKeyEvents)
			  {
				  e.consume();
				  return;
			  }
        	  // In alternate mode all key presses are consumed; otherwise a key with Ctrl, Shift
        	  // or Alt held is left unconsumed (for example Ctrl+V), and a plain key such as "a"
        	  // is consumed.
        	  if(mTerminal.mAlternateMode)
        	  {
        		  e.consume();
        	  }
        	  else
        	  {
        		  if(e.isControlDown() || e.isShiftDown() || e.isAltDown())
        		  {
        			  return;
        		  }
				  e.consume();
        	  }
          }
          
          @Override
          public void keyReleased(KeyEvent ev) {
              ev.consume();
        	  
          }
        });
	    
    	mScrollBar.setMinimum(0);
    	
    	mTerminal.mScrollChangeInterface = new Terminal.ScrollChangeInterface() {
			
			@Override
			public void onScrollChange(int topLine, int bottomLine,
					int count) {

				// An inverted range is ignored, so the bar keeps its previous state.
				if(topLine > bottomLine)
				{
					return;
				}
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// When the whole buffer is visible, for example top 0, bottom 23 and count
						// 24, the bar is disabled and the terminal is told it is hidden.
						if(topLine == 0 && bottomLine == count - 1)
						{
							mScrollBar.setEnabled( false );
							mTerminal.mScrollBarVisible = false;
						}
						else
						{
							mSetScroolBarValue = true;
							mScrollBar.setEnabled( true );
							mTerminal.mScrollBarVisible = true;
							boolean bChange =false;
							// For count 100, top 40 and bottom 63, the maximum is 100 - 23 + 10 =
							// 87 and the value becomes 40.
							int maxValue = count - (bottomLine - topLine) + 10;
							if(mScrollBar.getMaximum() != maxValue)
							{
								mScrollBar.setMaximum(maxValue);
								bChange = true;
							}
							
							if(topLine != mScrollBar.getValue())
							{
								mScrollBar.setValue(topLine);
								bChange = true;
							}
							
							if(bChange)
							{
								// The bar is repainted only when its maximum or value actually
								// changed.
								mScrollBar.updateUI();
							}
							
							mSetScroolBarValue = false;
						}
					}					
				});
			}
		};
		
		mScrollBar.addAdjustmentListener(new AdjustmentListener() 
		{

			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if(mSetScroolBarValue)
				{
					return;
				}
				// A drag produces many adjustments; only the first one starts a 100 ms timer, and
				// the bar's value is read when the timer fires, so the latest position by then is
				// what gets sent.
				runWithTimeFilter(100, new Runnable() {
					
					@Override
					public void run() {
						mTerminal.getTerminal().call("setRowTop", String.valueOf(mScrollBar.getValue()));
					}
				});
			}
		
		});
		
		mScrollBar.setEnabled(false);
		
		setupDrop(jfxPanel);
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				// Deferred to a later Swing event, after the constructor has returned.
				mTerminal.setupContextMenu(TerminalPanel.this); 
			}
		});
    }
    /**
     * Non-null while a filtered call is pending; it is cleared on the JavaFX thread only after the
     * runnable has run.
     */
    Timer scrollTimer = null;
	/**
	 * Runs runnable once on the JavaFX thread, interval ms after the first request; any request
	 * made while one is pending is dropped, not queued.
	 */
	public void runWithTimeFilter(int interval,final Runnable runnable)
	{
		if(scrollTimer != null) {
			return;
		}
		scrollTimer = new Timer(interval, new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e) {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						runnable.run();
						scrollTimer = null;
					}
				});		
			}
			
		});
		scrollTimer.setRepeats(false);
		scrollTimer.start();
	}
	/**
	 * The tool panel is hidden only when both the info row and the search row are hidden.
	 */
	public void updateToolPanel()
	{
		if(!mInfoPane.isVisible() && !mSearchFieldPane.isVisible())
		{
			System.out.println("updateToolPanel:false");
			mToolPanel.setVisible(false);
		}
		else
		{
			System.out.println("updateToolPanel:true");
			mToolPanel.setVisible(true);
		}
	}
    public synchronized void restartTerminal()
    {
		JFXPanel jfxPanel = TerminalApp.buildTerminal(mTerminalBuilder, getTerminal().mActionListener);
		// A failed build keeps the panel as it is. On success, the new terminal panel takes the
		// old one's place in the scroll pane, with its key listeners, beside the scroll bar and the
		// tool panel.
		if(jfxPanel == null)
		{
			// Debug output only; on failure the method returns with the old view still in place.
			if(mDebug) {
				System.err.println("restartTerminal:jfxPanel == null");
				new Throwable().printStackTrace();
			}
			return;
		}
		removeAll();
		// Copies the old view's key listeners before the view is replaced, so the shortcut and
		// consume rules from the constructor also apply to the new view.
		for(KeyListener keyListener : mScrollPane.getViewport().getView().getKeyListeners())
			jfxPanel.addKeyListener(keyListener);
		mScrollPane.setViewportView(jfxPanel);
		add(mScrollPane, BorderLayout.CENTER);
		add(mScrollBar, BorderLayout.EAST);
		add(mToolPanel, BorderLayout.SOUTH);
		jfxPanel.requestFocusInWindow();
		// The terminal is the scene root of the new panel. It is given this panel as its back
		// reference, the scroll bar's listener and the context menu.
		Terminal.ScrollChangeInterface scrollChangeInterface = mTerminal.mScrollChangeInterface;
		mTerminal = (Terminal)jfxPanel.getScene().getRoot();
		mTerminal.mTerminalPanel = this;
		mTerminal.mScrollChangeInterface = scrollChangeInterface;
		mTerminal.setTerminalVisible(true);
		mTerminal.setupContextMenu(this);
		// Must run after mTerminal is reassigned, because setupDrop installs its handlers on
		// mTerminal's webView.
		setupDrop(jfxPanel);
		updateUI();
    }
    /**
     * Shows a refresh notice and hides it again after 500 ms with a one-shot Swing timer.
     */
    public void onRefreshByResize()
    {    	
    	showInfo(bEnglish ? "Refreshing Terminal..." : "刷新终端...");
    	updateToolPanel();
		Timer timer = new Timer(500, new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e) {
				hideInfo();
			}
			
		});
		timer.setRepeats(false);
		timer.start();
    }
    public void showInfo(String info)
    {
    	mInfoLable.setText(info);
    	mInfoPane.setVisible(true);
    	updateToolPanel();
    }
    public void hideInfo()
    {
    	mInfoPane.setVisible(false);
    	updateToolPanel();
    }
    /**
     * Stores the list on the current terminal only; a terminal swapped in later does not receive
     * it unless this is called again.
     */
    void setupContextMenu(ArrayList<JMenuItem> menuItemList) {
    	
        mTerminal.mMenuItemList = menuItemList;
    }
    
    /**
     * Installs the handlers on the current terminal's webView: a drag over it accepts any transfer
     * mode, and a drop sends the drop as one terminal command.
     */
    public void setupDrop(JFXPanel jfxPanel) {
        mTerminal.webView.setOnDragOver(new EventHandler<DragEvent>() {

            @Override
            public void handle(DragEvent event) {
            	event.acceptTransferModes(TransferMode.ANY);
				event.consume();
            }

        });
        mTerminal.webView.setOnDragDropped(new EventHandler<DragEvent>() {

            @Override
            public void handle(DragEvent event) {
                Dragboard db = event.getDragboard();
                boolean success = false;
                if (db.hasFiles()) {
                	StringBuilder stringBuilder = new StringBuilder();
                    // Dropped file paths are joined with ";", so two files become
                    // "/a/x.txt;/b/y.txt" in a single command.
                    for (File file:db.getFiles()) {
                    	if(stringBuilder.length() > 0)
                    	{
                    		stringBuilder.append(";");
                    	}
                    	stringBuilder.append(file.getAbsolutePath());
                    }
                    mTerminal.command(stringBuilder.toString());
                    success = true;
                } else if (db.hasString()) {
                    mTerminal.command(db.getString());
                    success = true;
                }

                if (success) {
                    // After a successful drop, focus returns to this panel on the Swing thread
                    // through focus().
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            TerminalPanel.this.grabFocus();
                            TerminalPanel.this.requestFocus();
                            TerminalPanel.this.focus();
                        }
                    });
                }

                event.consume();
            }
        });
    }
    /**
     * Removes the Swing children before telling the terminal to close.
     */
    public void closeTerminal() {
    	removeAll();
        mTerminal.closeTerminal();
	}
    /**
     * Marks the terminal as focused and simulates a click through hackyToFront. The context menu
     * is set up again if the webView has no mouse-pressed handler.
     */
    void focus()
    {
        mTerminal.setFocusState();
        hackyToFront();
        if (mTerminal.webView != null && mTerminal.webView.getOnMousePressed() == null) {
            mTerminal.setupContextMenu(TerminalPanel.this);
        }
    }
    
    /**
     * Only changes the terminal's state; the Swing focus is left unchanged.
     */
    void blur()
    {
        mTerminal.setBlurState();	
    }
    /**
     * Unlike Ctrl+Shift+F, this requests focus only with requestFocus.
     */
    void showSearchPanel()
    {
    	mSearchFieldPane.setVisible(true);
    	updateToolPanel();
    	textSearch.requestFocus();
    }
    public void hackyToFront() {
        // 将鼠标移到TerminalPanel中心并模拟一次鼠标左键点击，然后把鼠标移回原位
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
            	// Runs on the Swing thread. It returns early if the terminal or this panel is
            	// invisible, and any exception, such as Robot failing to start, is swallowed.
            	try
            	{
            		/*
            		 * 终端不可见时忽略
            		 */
            		if(getTerminal().isVisible() == false) 
            		{
            			return;
            		}
            		
            		/*
            		 * 初始位置
            		 */
            		Point oldMouseLocation = MouseInfo.getPointerInfo().getLocation();
            		if(isVisible() == false)
            		{
            			return;
            		}
            		/*
                     * 获取TerminalPanel中心相对于屏幕的位置
                     */
                    Point point = new Point();
                    
                    Dimension dimension = getSize();
                    // The center of the panel: a panel 800x600 whose screen origin is (100,50) is
                    // clicked at (500,350).
                    point.x += dimension.width / 2;
                    point.y += dimension.height / 2;
                    
                    SwingUtilities.convertPointToScreen(point, TerminalPanel.this);
                    
                    // A screen point with both coordinates at or below zero is treated as
                    // off-screen and skipped.
                    if(point.x <= 0 && point.y <= 0) {
                    	return;
                    }
                    Robot robot = new Robot();
                    robot.mouseMove(point.x, point.y);
                    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                    
                    // The pointer is put back where it was before the simulated click.
                    robot.mouseMove(oldMouseLocation.x, oldMouseLocation.y);
            	}
            	catch(Exception e)
            	{
            		
            	}
                
            }
        });
    }
    
    /**
     * Passes the listener through to the current terminal; a terminal swapped in later does not
     * receive it.
     */
    public void setScreenPrintListener(ActionListener actionListener){
        mTerminal.setScreenPrintListener(actionListener);
    }
    public void setScreenPromptListener(ActionListener actionListener){
    	mTerminal.setScreenPromptListener(actionListener);
    }
	public String getCurrentSelectionPrompt()
	{
		// Delegates to the current terminal.
		return mTerminal.getCurrentSelectionPrompt();
	}
	/*
	 * 打开终端窗口的占位面板
	 */
	public void showEmptyPanel()
	{
		// Replaces all children with an "Open Terminal" form. Its button builds a new terminal on
		// the JavaFX thread; if the build fails, the form is shown again from that thread.
		removeAll();
		add(new EmptyForm(bEnglish ? "Open Terminal" : "打开终端", new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e) {
				removeAll();
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						JFXPanel jfxPanel = TerminalApp.buildTerminal(mTerminalBuilder, mTerminal.mActionListener);
						if(jfxPanel == null)
						{
							showEmptyPanel();
							return;
						}
						// The new Terminal, taken from the scene root, replaces the old one, and
						// setupDrop is applied to it before the view is added on the Swing thread.
						mTerminal = (Terminal)jfxPanel.getScene().getRoot();
						mTerminal.mTerminalPanel = TerminalPanel.this;
						mTerminal.setTerminalVisible(true);
						setupDrop(jfxPanel);
						
						SwingUtilities.invokeLater(new Runnable() {
							
							@Override
							public void run() {
								add(jfxPanel, BorderLayout.CENTER);
								updateUI();
							}
						});
					}
				});	
			}
			
		}).mMainPanel, BorderLayout.CENTER);
	}
	/**
	 * Returns whichever terminal is current, which changes after restartTerminal or
	 * showEmptyPanel.
	 */
	public Terminal getTerminal()
	{
		return mTerminal;
	}
}
