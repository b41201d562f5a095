/*
 * Holds one computer record read from a catalog XML stream and builds the list row that shows it.
 * Parsing flattens SAX events into slash-joined element paths and passes each closed element's
 * text and attributes to a handler, which assembles records. A record is added only once its
 * computer element closes with an id attribute. Each row view reports its on-screen bounds back to
 * the record, which caches them and forwards them to a BoundsChangedListener while selected.
 * Changing the selection also gives the record a fresh id.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dorlatec.iitgo.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
 * Class to hold 1 parsed computer info record from xml
 */
class ComputerState {
	/**
	 * Called once per closing tag with the element's path such as "/catalog/computer/url", its
	 * text, and attributes keyed by path plus "/@" plus name.
	 */
	public interface XMLElementHandler {
		void onElement(String path, String text, Map<String,String> attrs);
	}
	/**
	 * Shared by all instances; the synchronized getter keeps ids unique across threads.
	 */
	private static int nextId = 0;
	
	private static synchronized int getNextId() {
		return ++nextId;
	}
		
	public String toString() {
		return '\'' + nickname + "' " + (online ? "online" : "offline") + (canWakeup ? " (can wake-up)" : "") +
			" id=" + getId();
	}

	/**
	 * Equality uses only the certificate, so records with the same id attribute are equal even if
	 * nickname or status differ. parseXml keeps only records whose certificate is set.
	 */
	public boolean equals(Object x) {
		if(x instanceof ComputerState){
			ComputerState otherItem = (ComputerState)x;
			return certificate.equals(otherItem.certificate);
		}
		return false;
	}

	/**
	 * Private, so records are created only by parseXml.
	 */
	private ComputerState() {
		selected = false;
		id = getNextId();
	}
	
	public interface BoundsChangedListener {
	  void onBoundsChanged(Rect bounds);
	}
	
	private int id;
	private boolean selected = false;
	/**
	 * Last rectangle read from the row view or received from its bounds callback; it stays null
	 * until one of those has run.
	 */
	private Rect bounds;

	private String nickname;
	private String url;
	private String[] groups;
	private String certificate;
	private boolean online;
	private boolean canWakeup;
	private View itemView = null;
	private BoundsChangedListener boundsChangedListener = null;

	public int getId() {
		return id;
	}

	/**
	 * Setting the value the record already has keeps the id unchanged.
	 */
	public void setSelected(boolean selected) {
		if (this.selected != selected) {
			id = getNextId(); // new id so the row is treated as changed
			this.selected = selected;
		}
	}

	public boolean isSelected() {
		return selected;
	}

	public String getNickname() {
		return nickname == null ? "" : nickname;
	}

	/**
	 * With Config.domobile set, the URL and certificate getters return null whatever was parsed.
	 */
	public String getUrl() {
		return Config.domobile ? null : url;
	}

	public String[] getGroups() {
		return groups;
	}

	public String getCertificate() {
		return Config.domobile ? null : certificate;
	}

	public boolean isOnline() {
		return online;
	}

	public boolean isWakeupAllowed() {
		return canWakeup;
	}

	public void setOffline() {
		this.online = false;
	}

	/**
	 * A non-blank URL marks the record online; a null or blank one leaves online as it was; with
	 * Config.domobile set the call changes nothing.
	 */
	public void setUrl(String url) {
		if (!Config.domobile) {
			this.url = url;
			if (url != null && url.trim().length() > 0) {
				this.online = true;
			}
		}
	}

	/**
	 * Reads live bounds while a row view is linked; otherwise it returns the cached value.
	 */
	public Rect getBounds() {
		if (itemView != null && itemView instanceof BoundsChangeRelativeLayout) {
			bounds = ((BoundsChangeRelativeLayout) itemView).getBounds();
		}
		return bounds;
	}

	public void unlinkView() {
		this.itemView = null;
	}

	public View getItemView() {
		return itemView;
	}
	
	/**
	 * Reuses convertView only if it is a BoundsChangeRelativeLayout; otherwise it inflates a new
	 * row, tags it with this record and links it as itemView.
	 */
	public View getView(final int position, UIScreens context, View convertView, ViewGroup parent, final ComputerListAdapter.OnListItemClickListener onListItemClickListener) {
		final ComputerState item = this;
		View v = convertView;
		if (v == null || !(v instanceof BoundsChangeRelativeLayout)) {
			LayoutInflater inflater =   (LayoutInflater)context.getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.computer_list_row_long, null);
			v.setTag(item);
			itemView = v;
		}

		TextView nickNameView = (TextView) v.findViewById(R.id.nickname);
		nickNameView.setText(nickname);
		// A row is enabled when the computer is online or can be woken; e.g. offline with wol "no"
		// gives a disabled row.
		nickNameView.setEnabled(online || canWakeup);
		v.setEnabled(online || canWakeup);

		View loginInfoView = v.findViewById(R.id.login_info);
		loginInfoView.setFocusable(false);
		loginInfoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clicks are ignored while this record is selected or when no listener is set; the
				// position passed is the one captured when the row was bound.
				if (!selected && onListItemClickListener != null) {
					onListItemClickListener.onItemClick(position, item, v);
				}
			}
		});

		ViewAnimator statusPanel = (ViewAnimator) v.findViewById(R.id.online_status);
		ImageView imgOnline = (ImageView) v.findViewById(R.id.online);
		ImageView imgOffline = (ImageView) v.findViewById(R.id.offline);
		RelativeLayout progressRect = (RelativeLayout) v.findViewById(R.id.progress);
		TextView statusTextView = (TextView) v.findViewById(R.id.status_textview);
		RelativeLayout wakeupPanel = (RelativeLayout) v.findViewById(R.id.wakeup);
		ProgressBar progress = (ProgressBar) v.findViewById(R.id.row_progress);
		// Shown by default and hidden in the online and cannot-wake branches, so only offline rows
		// that can be woken show it.
		wakeupPanel.setVisibility(View.VISIBLE);

		if (selected) {
			progressRect.setVisibility(View.VISIBLE);
		} else {
			progressRect.setVisibility(View.INVISIBLE);
		}
		if (online) {
			imgOnline.setVisibility(View.VISIBLE);
			imgOffline.setVisibility(View.INVISIBLE);
			statusTextView.setText(R.string.row_send_connect);
			wakeupPanel.setVisibility(View.INVISIBLE);
		} else {
			if (!canWakeup) {
				imgOffline.setVisibility(View.VISIBLE);
				imgOnline.setVisibility(View.INVISIBLE);
				wakeupPanel.setVisibility(View.INVISIBLE);
				statusTextView.setText("");
			} else {
				imgOffline.setVisibility(View.VISIBLE);
				imgOnline.setVisibility(View.INVISIBLE);
				statusTextView.setText(R.string.row_send_wakeup);
			}
		}
		// setting visibility done inside prev if
		statusPanel.invalidate();

		ViewGroup.LayoutParams paramsStatusPanel = statusPanel.getLayoutParams();
		ViewGroup.MarginLayoutParams layoutParamsWakeupPanel = (ViewGroup.MarginLayoutParams) wakeupPanel.getLayoutParams();
		ViewGroup.LayoutParams paramsProgress = progress.getLayoutParams();
		ViewGroup.MarginLayoutParams layoutParamsProgress = (ViewGroup.MarginLayoutParams) progressRect.getLayoutParams();
		boolean isOrientationPortrait = context.isOrientationPortrait();

		// Tablets give the status panel half the desktop width, and the progress width and margins
		// are fixed pixel values chosen by orientation and tablet size.
		if (UIScreens.isTablet) {
			if (isOrientationPortrait) {
				if (!UIScreens.isSmallTablet) {
					paramsStatusPanel.width = UIScreens.desktopWidth/2;
					statusPanel.setLayoutParams(paramsStatusPanel);

					layoutParamsWakeupPanel.leftMargin = 0;

					paramsProgress.width = 30;

					layoutParamsProgress.leftMargin = 0;
					progressRect.setLayoutParams(layoutParamsProgress);
					progress.setLayoutParams(paramsProgress);
				} else {
					paramsStatusPanel.width = UIScreens.desktopWidth/2;
					statusPanel.setLayoutParams(paramsStatusPanel);

					paramsProgress.width = 50;

					// E.g. desktopWidth 900 gives a panel width of 450 and a wake-up margin of
					// 150.
					layoutParamsWakeupPanel.leftMargin = paramsStatusPanel.width/3;
					layoutParamsProgress.leftMargin = 10;
					progressRect.setLayoutParams(layoutParamsProgress);
					progress.setLayoutParams(paramsProgress);
				}
			} else { //landscape
				if (!UIScreens.isSmallTablet) {
					paramsStatusPanel.width = UIScreens.desktopWidth/2;
					statusPanel.setLayoutParams(paramsStatusPanel);

					layoutParamsWakeupPanel.leftMargin = 30;

					paramsProgress.width = 119;

					layoutParamsProgress.leftMargin = 10;
					progressRect.setLayoutParams(layoutParamsProgress);
					progress.setLayoutParams(paramsProgress);
				} else {
					paramsStatusPanel.width = UIScreens.desktopWidth/2;
					statusPanel.setLayoutParams(paramsStatusPanel);

					layoutParamsWakeupPanel.leftMargin = 30;

					paramsProgress.width = 90;

					layoutParamsProgress.leftMargin = 10;
					progressRect.setLayoutParams(layoutParamsProgress);
					progress.setLayoutParams(paramsProgress);
				}
			}
		} else {
			// E.g. desktopWidth 1200 gives 600 - 100 = 500 pixels on phones.
			paramsStatusPanel.width = UIScreens.desktopWidth/2 - UIScreens.desktopWidth/12;
			statusPanel.setLayoutParams(paramsStatusPanel);
			paramsProgress.width = 60;
			layoutParamsProgress.leftMargin = 10;
			progressRect.setLayoutParams(layoutParamsProgress);
			progress.setLayoutParams(paramsProgress);
		}

		((BoundsChangeRelativeLayout) v).setOnBoundsChangedListener(new BoundsChangeRelativeLayout.OnBoundsChangedListener() {
			public void onBoundsChanged(Rect bounds) {
				ComputerState.this.bounds = bounds;
				if (boundsChangedListener != null && selected) {
					boundsChangedListener.onBoundsChanged(ComputerState.this.bounds);
				}
			}
		});
		return v;
	}

	/**
	 * Returns null with Config.domobile set; otherwise returns an array that may be empty. If
	 * parsing fails partway, the records completed before the error are still returned.
	 */
	public static ComputerState[] parseXml(InputStream is) {
		if (Config.domobile) {
			return null;
		}
		final List<ComputerState> computers = new ArrayList<ComputerState>();
		parseXml(is, new XMLElementHandler() {
			// Handler state shared across callbacks: the record being built and the group names
			// collected for it.
			private ComputerState newItem = null;
			private List<String> groups = new ArrayList<String>();

			public void onElement(String path, String text, Map<String,String> attrs) {
				// Created by the first closing tag of each record. The closing /catalog tag after
				// the last record also creates one, which is never added.
				if (newItem == null) {
					newItem = new ComputerState();
				}
				if (path.equals("/catalog/computer/nickName")) {
					newItem.nickname = text.trim();
				} else if (path.equals("/catalog/computer/url")) {
					newItem.url = text.trim();
				} else if (path.equals("/catalog/computer/status")) {
					String status = text.trim();
					// Only "Online", in any letter case, counts as online; unrecognised values are
					// logged and treated as offline.
					newItem.online = "Online".equalsIgnoreCase(status);
					if (!"Online".equalsIgnoreCase(status) &&
							!"Offline".equalsIgnoreCase(status) &&
							!"NotActivated".equalsIgnoreCase(status) &&
							!"Inaccessible".equalsIgnoreCase(status) &&
							!"Suspended".equalsIgnoreCase(status)) {
						Log.d(Config.TAG, "Unexpected 'status' value: '" + status + "'");
					}
				} else if (path.equals("/catalog/computer/wol")) {
					String wol = text.trim();
					// Only "yes", in any letter case, allows wake-up; any other value means false.
					newItem.canWakeup = "yes".equalsIgnoreCase(wol);
					if (!"yes".equalsIgnoreCase(wol) && !"no".equalsIgnoreCase(wol)) {
						Log.d(Config.TAG, "Unexpected 'wol' value: '" + wol + "'");
					}
				} else if (path.equals("/catalog/computer/group")) {
					groups.add(text.trim());
				} else if (path.equals("/catalog/computer")) {
					String certificate = attrs.get("/catalog/computer/@id");
					if (certificate != null) {
						newItem.certificate = certificate;
						if (newItem.nickname == null) {
							newItem.nickname = "<No Nickname>";
						}
						// Without group elements, groups stays null rather than an empty array.
						if (groups.size() > 0) {
							String[] a = new String[groups.size()];
							groups.toArray(a);
							groups.clear();
							newItem.groups = a;
						}
						computers.add(newItem);
					} else {
						Log.d(Config.TAG, "Invalid element: no 'id'");
						// Groups are cleared so a dropped record's groups do not carry into the
						// next record.
						groups.clear();
					}
					newItem = null;
				}
			}
		});
		ComputerState[] a = new ComputerState[computers.size()];
		computers.toArray(a);
		return a;
	}

	/**
	 * Namespace awareness makes the parser fill in localName, which the path building relies on.
	 */
	private static void parseXml(InputStream is, final XMLElementHandler handler) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		try {
			SAXParser saxParser = spf.newSAXParser();
			DefaultHandler dh = new DefaultHandler() {
				// Current element path, e.g. "/catalog/computer" inside <catalog><computer>.
				private StringBuffer path = new StringBuffer();
				private StringBuffer charString = new StringBuffer();
				private Map<String,String> attrs = new HashMap<String,String>();

				// external entities are never loaded
				public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
					return new InputSource(new StringReader(""));
				}

				public void characters(char[] ch, int start, int length) throws SAXException {
					charString.append(ch, start, length);
				}

				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					path.append('/');
					path.append(localName);
					// Text is reset at every start and end tag, so a leaf element gets exactly its
					// own text, while a parent gets only the text after its last child.
					charString.delete(0, charString.length());
					int l = attributes.getLength();
					if (l > 0) {
						for (int i = 0; i < l; i++) {
							String attrName = attributes.getLocalName(i);
							String attrValue = attributes.getValue(i);
							// E.g. the id attribute of computer is stored as
							// "/catalog/computer/@id".
							attrs.put(path + "/@" + attrName, attrValue);
						}
					}
				}

				public void endElement(String uri, String localName, String name) throws SAXException {
					handler.onElement(path.toString(), charString.toString(), attrs);
					// This element's attributes are removed after the handler runs. Keys are
					// copied to an array first because entries are removed while iterating; e.g.
					// "/catalog/computer/@id" has prefix "/catalog/computer", which matches the
					// path.
					Set<String> attrNames = attrs.keySet();
					if (attrNames.size() > 0) {
						String[] a = new String[attrNames.size()];
						attrNames.toArray(a);
						for (String name_ : a) {
							int pos = name_.indexOf("/@");
							if (pos != -1) {
								String pathPrefix = name_.substring(0, pos);
								if (pathPrefix.equals(path.toString())) {
									attrs.remove(name_);
								}
							}
						}						
					}
					// Pops the last segment: for "/catalog/computer/url" and "url", pos is 21 - 3
					// = 18, the character at 17 is '/', and deleting from 17 leaves
					// "/catalog/computer".
					int pos = path.length() - localName.length();
					if (pos > 0 && path.lastIndexOf(localName) == pos && path.charAt(pos-1) == '/') {
						path.delete(pos-1, path.length());
					} else {
						Log.d(Config.TAG, "Unexpected end of element: '" + localName + "'");
					}

					charString.delete(0, charString.length());
				}
			};
			saxParser.parse(is, dh);
		} catch (Exception e) {
			// Parse and IO errors are logged and swallowed, so the caller keeps whatever the
			// handler collected.
			Log.w(Config.TAG, e);
		}
	}
	
	/**
	 * Parses the bundled test.xml asset. It returns null if the asset cannot be opened and always
	 * closes the stream, ignoring errors on close.
	 */
	public static ComputerState[] parseTestXml(Context ctx) {
		InputStream is = null;
		try {
			AssetManager am = ctx.getAssets();
			is = am.open("test.xml");
			return parseXml(is);
		} catch (IOException e) {
			Log.w(Config.TAG, e);
			return null;
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch(IOException e) {
				}
			}
		}
	}
	
	void setBoundsChangedListener(BoundsChangedListener boundsChangedListener) {
		this.boundsChangedListener = boundsChangedListener;
	}
}
