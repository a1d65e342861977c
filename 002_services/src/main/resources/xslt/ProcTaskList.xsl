<?xml version="1.0" encoding="UTF-8"?>
<!-- Runs a version 1 task list: checks the START inputs against the request's INPUT element
     (node-set parameter) and answers the END step's MESSAGE as a status outcome. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="xml" encoding="UTF-8"/>

  <!-- the request's INPUT element -->
  <xsl:param name="INPUT" select="/.."/>

  <xsl:template match="/TASKLIST">
    <xsl:variable name="missing" select="START/INPUT[not(@NAME = $INPUT/FFAtt/@NAME)][1]"/>
    <FFOutcome>
      <FFGroup TYPE="STAT" NAME="TaskResult">
        <xsl:choose>
          <xsl:when test="$missing">
            <xsl:attribute name="STATUS">1</xsl:attribute>
            <xsl:attribute name="MSG">Input not passed into task list: <xsl:value-of select="$missing/@NAME"/></xsl:attribute>
          </xsl:when>
          <xsl:when test="END/MESSAGE">
            <xsl:attribute name="STATUS"><xsl:value-of select="END/MESSAGE/@STATUS"/></xsl:attribute>
            <xsl:attribute name="MSG"><xsl:value-of select="END/MESSAGE"/></xsl:attribute>
          </xsl:when>
          <xsl:otherwise>
            <xsl:attribute name="STATUS">1</xsl:attribute>
            <xsl:attribute name="MSG">No MESSAGE entry in END step</xsl:attribute>
          </xsl:otherwise>
        </xsl:choose>
      </FFGroup>
    </FFOutcome>
  </xsl:template>

</xsl:stylesheet>
