/*
 * Provides one lazily created RPC service, bound to Servers.primary, that fetches configuration.
 * createRequest hands envelope building to a RequestFactory whose setClientInfo hook fills in
 * client info on ConfigRequest or ReportRequest builders. fetchConfig sends its request tagged
 * "up" and parses the reply bytes.
 */
package com.appbrain.core;

import model.ClientInfo;
import model.ConfigRequest;
import model.ConfigResponse;
import model.ReportRequest;
import request.RequestEnvelope;
import rpc.RpcService;
import transport.TransportException;
import wire.BaseMessage;
import wire.Message;
import wire.ParseException;

/**
 * Service that fetches the configuration.
 */
public final class ConfigLoader extends RpcService {
  private static ConfigLoader instance;

  private final RequestFactory requestFactory = new RequestFactory() {
    @Override
    public final void setClientInfo(BaseMessage.Builder builder, ClientInfo data) {
      // Builders of any other type pass through unchanged.
      if (builder instanceof ConfigRequest.Builder) {
        ((ConfigRequest.Builder) builder).setClientInfo(data);
      } else if (builder instanceof ReportRequest.Builder) {
        ((ReportRequest.Builder) builder).setClientInfo(data);
      }
    }
  };

  /**
   * Gets the singleton instance of this worker.
   */
  public static synchronized ConfigLoader getInstance() {
    // Synchronizing on the class means concurrent first calls create only one instance.
    if (instance == null) {
      instance = new ConfigLoader();
    }
    return instance;
  }

  ConfigLoader() {
    super(Servers.primary);
  }

  @Override
  protected final RequestEnvelope.Builder createRequest(Message request, String extra) {
    return requestFactory.buildRequest(request, extra);
  }

  final ConfigResponse fetchConfig(ConfigRequest data) throws ParseException, TransportException {
    byte[] responseBytes = sendRequest(data, "up");
    // A null reply from sendRequest yields null instead of a parse attempt, so callers must handle
    // null.
    return responseBytes == null ? null : ConfigResponse.parseFrom(responseBytes);
  }
}
