/*
 * Builds a list of urls from a comma-separated string taken from an override preference, a
 * configured key, or the built-in defaults, with an optional suffix appended to each. A Builder
 * collects the settings, and toBuilder copies them back for deriving a new config. Each getUrls or
 * toString call resolves the preferences again, so a changed preference takes effect without
 * rebuilding.
 */
package app.prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplier of one or more urls. They can be loaded from preferences if a key is given. If there
 * is no value in the preferences, the default will be used.
 */
public final class UrlConfig {
  private final boolean cached;
  private final int count;
  private final String defaultUrls;
  private final boolean requireHttps;

  private final String key;

  private final StringSource fallback;
  private final String suffixKey;
  private final String defaultSuffix;
  private final String overrideKey;

  private UrlConfig(Builder builder) {
    defaultUrls = builder.urls;
    defaultSuffix = builder.suffix;
    count = builder.count;
    cached = builder.cached;
    key = builder.key;
    suffixKey = builder.suffixKey;
    overrideKey = builder.overrideKey;
    fallback = builder.fallback;
    requireHttps = builder.requireHttps;
  }

  private List splitUrls(String urls, String suffix) {
    String parts[] = urls.split(",");
    List result = new ArrayList(parts.length);
    for (String url : parts) {
      if (requireHttps && !url.startsWith("https")) {
        throw new IllegalStateException("TestableUrl does not use https: " + url);
      }
      if (suffix != null) {
        url += suffix;
      }
      result.add(url);
    }
    return result;
  }

  public static Builder builder(String defaultUrls) {
    return new Builder(defaultUrls);
  }

  /**
   * A null key yields the default; otherwise a set fallback wins over the url preferences, so with
   * a fallback the urls, the suffix and any override all come from the same source.
   */
  private String resolve(String key, String defaultValue) {
    if (key == null) {
      return defaultValue;
    }
    if (fallback != null) {
      return fallback.get();
    }
    return AppContext.getInstance().getUrlPrefs().getString(key, defaultValue);
  }

  /**
   * An override replaces both the urls and the suffix, so no suffix is appended to overridden
   * urls.
   */
  private List resolveUrls() {
    String urls = resolve(overrideKey, null);
    String suffix = null;
    if (urls == null) {
      urls = resolve(key, defaultUrls);
      suffix = resolve(suffixKey, defaultSuffix);
    }
    return splitUrls(urls, suffix);
  }

  /**
   * Copies every field, including those the Builder has no setter for, so a derived config keeps
   * them.
   */
  public Builder toBuilder() {
    Builder builder = new Builder(defaultUrls);
    builder.suffix = defaultSuffix;
    builder.count = count;
    builder.cached = cached;
    builder.key = key;
    builder.suffixKey = suffixKey;
    builder.overrideKey = overrideKey;
    builder.fallback = fallback;
    builder.requireHttps = requireHttps;
    return builder;
  }

  public List getUrls() {
    return resolveUrls();
  }

  @Override
  public String toString() {
    List urls = resolveUrls();
    return (String) urls.get(0);
  }

  public interface StringSource {
    String get();
  }

  public static final class Builder {
    private int count;
    private final String urls;
    private String suffix;
    private boolean cached;
    private String key;
    private String suffixKey;
    private String overrideKey;
    private StringSource fallback;
    private boolean requireHttps;

    private Builder(String defaultUrls) {
      urls = defaultUrls;
    }

    public Builder withCache() {
      cached = true;
      return this;
    }

    public Builder setCount(int count) {
      this.count = count;
      return this;
    }

    public Builder setSuffix(String suffix) {
      this.suffix = suffix;
      return this;
    }

    public Builder setKey(String key) {
      this.key = key;
      return this;
    }

    public Builder setSuffixKey(String suffixKey) {
      this.suffixKey = suffixKey;
      return this;
    }

    public UrlConfig build() {
      return new UrlConfig(this);
    }
  }
}
