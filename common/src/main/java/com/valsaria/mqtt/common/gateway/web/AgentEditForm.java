/*
 * Declares a public form class with no fields or methods.
 */
package com.valsaria.mqtt.common.gateway.web;

public class AgentEditForm
{
}
