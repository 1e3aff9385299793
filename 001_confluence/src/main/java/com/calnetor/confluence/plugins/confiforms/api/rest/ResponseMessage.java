/*
 * Defines a JAXB-mapped reply whose single status string is written as the result attribute of a
 * result root element. Instances come only from create. The private no-argument constructor lets
 * JAXB build instances when reading.
 */
package com.calnetor.confluence.plugins.confiforms.api.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResponseMessage
{
    @XmlAttribute
    private String result;

    private ResponseMessage()
    {
    }

    private ResponseMessage(String result)
    {
        this.result = result;
    }

    public static ResponseMessage create(String status){
        return new ResponseMessage(status);
    }

    public String getResult()
    {
        return result;
    }

    @Override
    public String toString()
    {
        return "ResponseMessage{" +
                "value='" + result + '\'' +
                '}';
    }
}
