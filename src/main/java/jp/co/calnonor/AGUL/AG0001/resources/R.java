package jp.co.calnonor.AGUL.AG0001.resources;

final public class R {
	final public static class drawable {
		final static public int metaps_analytics_notification_large_icon = 0x7f050016;
		final static public int metaps_analytics_notification_small_icon = 0x7f050017;
	}
}
