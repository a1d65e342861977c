<?xml version="1.0" encoding="UTF-8"?>
<!-- A task list (proc file) to the WSDL 1.1 of its process: one rpc operation named after the
     task list, one string part per START input, the rich outcome as output. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:wsdl="http://schemas.xmlsoap.org/wsdl/"
    xmlns:soap="http://schemas.xmlsoap.org/wsdl/soap/"
    xmlns:xsd="http://www.w3.org/2001/XMLSchema"
    xmlns:tns="urn:federation">

  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

  <!-- the service's URL -->
  <xsl:param name="url_root"/>

  <xsl:template match="/TASKLIST">
    <wsdl:definitions name="{@NAME}" targetNamespace="urn:federation">
      <wsdl:types>
        <xsd:schema targetNamespace="urn:federation">
          <xsd:import schemaLocation="RichOutcome.xsd"/>
        </xsd:schema>
      </wsdl:types>
      <wsdl:message name="{@NAME}Request">
        <xsl:for-each select="START/INPUT">
          <wsdl:part name="{@NAME}" type="xsd:string"/>
        </xsl:for-each>
      </wsdl:message>
      <wsdl:message name="{@NAME}Response">
        <wsdl:part name="FFOutcome" element="FFOutcome"/>
      </wsdl:message>
      <wsdl:portType name="{@NAME}PortType">
        <wsdl:operation name="{@NAME}">
          <wsdl:input message="tns:{@NAME}Request"/>
          <wsdl:output message="tns:{@NAME}Response"/>
        </wsdl:operation>
      </wsdl:portType>
      <wsdl:binding name="{@NAME}Binding" type="tns:{@NAME}PortType">
        <soap:binding style="rpc" transport="http://schemas.xmlsoap.org/soap/http"/>
        <wsdl:operation name="{@NAME}">
          <soap:operation soapAction="{@NAME}"/>
          <wsdl:input><soap:body use="literal" namespace="urn:federation"/></wsdl:input>
          <wsdl:output><soap:body use="literal" namespace="urn:federation"/></wsdl:output>
        </wsdl:operation>
      </wsdl:binding>
      <wsdl:service name="{@NAME}Service">
        <wsdl:port name="{@NAME}Port" binding="tns:{@NAME}Binding">
          <soap:address location="{$url_root}"/>
        </wsdl:port>
      </wsdl:service>
    </wsdl:definitions>
  </xsl:template>

</xsl:stylesheet>
