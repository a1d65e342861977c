<?xml version="1.0" encoding="UTF-8"?>
<!-- An FFResponse's group as an HTML table fragment: one row per object, up to end_row. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="end_row" select="10"/>

  <xsl:template match="/">
    <xsl:apply-templates select="FFResponse/FFGroup"/>
  </xsl:template>

  <xsl:template match="FFGroup">
    <p><xsl:value-of select="@NAME"/> (<xsl:value-of select="count(FFObject)"/>) <xsl:value-of select="@MSG"/></p>
    <xsl:variable name="cols" select="FFObject[1]/FFAtt"/>
    <table border="1">
      <tr><xsl:for-each select="$cols"><th><xsl:value-of select="@NAME"/></th></xsl:for-each></tr>
      <xsl:for-each select="FFObject[position() &lt;= $end_row]">
        <xsl:variable name="obj" select="."/>
        <tr>
          <xsl:for-each select="$cols">
            <td>
              <xsl:for-each select="$obj/FFAtt[@NAME = current()/@NAME]/FFValue">
                <xsl:if test="position() &gt; 1">, </xsl:if>
                <xsl:value-of select="."/>
              </xsl:for-each>
            </td>
          </xsl:for-each>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

</xsl:stylesheet>
