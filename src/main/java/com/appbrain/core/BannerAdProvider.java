/*
 * Loads a banner ad and wraps the result in a ViewLayoutHelper whose resolveView builds the banner
 * view for a given width and height. loadBanner asks AdLoader for a BANNER ad and passes the
 * result to createAd. createAd either delegates custom layouts to BannerFactory or builds a
 * BannerAdProvider from the AdData, choosing a size index that agrees with whether the ad has an
 * image. resolveView picks a style from the size class. It then derives the ad HTML URL and the
 * background image URL, and attaches a click listener that routes through handleClick.
 */
package com.appbrain.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import util.ActivityLookup;
import util.UrlBuilder;
import app.prefs.ValueCallback;

/**
 * Class to create banner ads.
 */
public final class BannerAdProvider extends ViewLayoutHelper {
  private final Context context;
  private final BannerStyles.StyleSpec layoutStyle;
  private final AdRequest request;
  private final AdData adData;
  private final int bannerSize;
  /**
   * When true, resolveView skips classifySize and always uses DEFAULT mode.
   */
  private final boolean useDefaultSize;
  private final int sizeIndex;

  private BannerAdProvider(Context context, int bannerSize, int size, BannerStyles.StyleSpec layoutStyle, AdRequest request, AdData adData,
      boolean expand) {
    this.context = context;
    this.bannerSize = bannerSize;
    this.sizeIndex = size;
    this.layoutStyle = layoutStyle;
    this.request = request;
    this.adData = adData;
    this.useDefaultSize = expand;
  }

  public static void loadBanner(final Context context, final AdRequest request, final ValueCallback<ViewLayoutHelper> callback) {
    // campaignId stays null when the request carries no campaign, so AdLoader receives only the
    // placement.
    Integer campaignId = request.getCampaign() == null ? null : request.getCampaign().getId();
    if (request.isFailed()) {
      request.fail();
      // Always ends with a NullPointerException.
      throw null;
    }
    AdLoader.getInstance().load(model.AdType.BANNER, campaignId, request.getPlacement(), new ValueCallback<AdLoader.LoadResult>() {
      @Override
      public void accept(AdLoader.LoadResult loadResult) {
        // The load result, possibly null, is turned into a helper by createAd, which always
        // finishes by invoking the caller's callback.
        createAd(callback, context, request, loadResult);
      }
    });
  }

  /**
   * Creates the banner for the loaded ad and hands it (or null) to the callback.
   */
  private static void createAd(ValueCallback<ViewLayoutHelper> callback, final Context context, final AdRequest request,
      AdLoader.LoadResult loadResult) {
    ViewLayoutHelper result = null;
    // A null result, or a non-custom result without AdData, leaves result null, and the callback
    // receives null.
    if (loadResult != null) {
      if (loadResult.isCustomLayout()) {
        result = BannerFactory.create(context, request, loadResult);
      } else {
        AdData adData = loadResult.getAdData();
        if (adData != null) {
          request.fail();

          int sizeIndex = request.getSizeIndex();
          boolean adHasImage = !TextUtils.isEmpty(adData.imageUrl);
          boolean sizeHasImage = BannerStyles.hasImage(sizeIndex);
          // Only indices 0 to 3 are accepted. For example, a requested index whose style expects
          // an image, paired with an ad whose imageUrl is empty, falls back to
          // BannerStyles.indexFor(false); so does an index of -1.
          if (sizeIndex < 0 || sizeIndex >= 4 || adHasImage != sizeHasImage) {
            // No size specified, or size conflicts with ad. Use default size.
            sizeIndex = BannerStyles.indexFor(adHasImage);
          }

          BannerStyles.StyleSpec spec = BannerStyles.styleAt(sizeIndex);
          // The request's max height is used only when the chosen style asks for it; otherwise 0
          // is passed.
          int maxHeight = spec.usesRequestHeight() ? request.getMaxHeight() : 0;
          result = new BannerAdProvider(context, sizeIndex, maxHeight, spec, request, adData, false);
        }
      }
    }
    callback.accept(result);
  }

  @Override
  public ViewInfo resolveView(int width, int height) {
    // VERTICAL forces factory type 7 and the vertical style, and INVALID yields null so no view is
    // produced. Every other mode keeps the values given to the constructor.
    LayoutMode mode;
    if (useDefaultSize) {
      mode = LayoutMode.DEFAULT;
    } else {
      mode = classifySize(width, height);
    }

    int factoryType;
    BannerStyles.StyleSpec style;
    switch (mode) {
      case VERTICAL:
        factoryType = 7;
        style = BannerStyles.verticalStyle;
        break;
      case INVALID:
        return null;
      default:
        factoryType = bannerSize;
        style = layoutStyle;
        break;
    }

    // Get content.
    BannerStyles.SizeSpec sizeSpec = BannerStyles.sizes[sizeIndex];
    // With factoryType 2 and sizeIndex 1, for example, the type is 2000 + 4096 + 1 = 6097.
    int htmlType = factoryType * 1000
        + 4096
        + sizeIndex;
    AdUrlBuilder.Builder uriBuilder = new AdUrlBuilder.Builder().setType(htmlType);
    // Campaign and encoded placement are added to the URL only when the request has a campaign.
    if (request.getCampaign() != null) {
      uriBuilder.setCampaign(request.getCampaign().getId());
      uriBuilder.setPlacement(RequestParams.encode(request.getPlacement()));
    }
    // The same HTML URL is passed to click tracking and returned in the ViewInfo.
    String htmlUrl = adData.htmlBaseUrl + uriBuilder.toString();

    View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The Activity is looked up from the context when the click happens, not when the view is
        // built.
        handleClick(ActivityLookup.activityOf(context), adData.clickUrl, adData.targetUri, adData.leavesApp, adData.partialMarket,
            adData.linkTracking, htmlUrl);
        request.notifyClicked();
      }
    };

    BannerStyles.AdContent content = new BannerStyles.AdContent(adData.title, adData.description, adData.iconUrl,
        clickListener);

    String backgroundUrl = adData.imageUrl;

    // The background image URL is sized by the height passed to resolveView.
    backgroundUrl = UrlBuilder.buildUrl(backgroundUrl, height, UrlBuilder.Dimension.HEIGHT);

    // If the background url doesn't start with a slash, it is a remote URL and does not need the
    // base URL prepended to it.
    if (backgroundUrl.startsWith("/")) {
      backgroundUrl = Endpoints.BASE_URL + backgroundUrl;
    }
    BannerStyles.BannerSpec spec = new BannerStyles.BannerSpec(content, backgroundUrl, sizeSpec,
        width, height);
    View v = style.createView(context, spec);
    return new ViewInfo(v, htmlUrl);
  }

  /**
   * Handles the effects of an ad being clicked.
   */
  public static void handleClick(Activity a, String clickUrl, String uri, boolean leave,
      String partialMarket, int linkTracking, String adHtmlUrl) {
    // Track the click.
    ClickTracker.track(a, uri, new ClickTracker.ClickEvent(leave, clickUrl, adHtmlUrl,
        partialMarket, linkTracking));
    // Every click is tracked, but StatsRecorder is called only for clicks that leave the app.
    if (leave) {
      StatsRecorder.getInstance().record(clickUrl, adHtmlUrl, partialMarket);
    }
  }
}
