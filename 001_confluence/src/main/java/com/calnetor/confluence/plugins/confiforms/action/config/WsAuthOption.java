package com.calnetor.confluence.plugins.confiforms.action.config;

/**
 * Immutable option used to list a web service config, for example in a selection list.
 */
public class WsAuthOption {

  private String id;
  private boolean selected;
  private String label;

  /**
   * Constructor
   *
   * @param id Wsauth config Id
   * @param selected is selected by default
   * @param label label for this option
   */
  private WsAuthOption(String id, boolean selected, String label) {
    this.id = id;
    this.selected = selected;
    this.label = label;
  }

  public String getId() {
    return id;
  }

  public boolean isSelected() {
    return selected;
  }

  public String getLabel() {
    return label;
  }

  /**
   * Creates and returns a new WSAuth option
   *
   * @param id the id of the config
   * @param selected true if this option is selected
   * @param label label for this option
   * @return new ws auth option
   */
  public static WsAuthOption create(String id, boolean selected, String label) {
    // The only way to build an option, because the constructor is private.
    return new WsAuthOption(id, selected, label);
  }
}
