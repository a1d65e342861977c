<?xml version="1.0" encoding="UTF-8"?>
<!-- An FFResponse's (first) object as an HTML fragment: one name/value row per attribute. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:for-each select="FFResponse/FFGroup/FFObject[1]">
      <p><xsl:value-of select="@TYPE"/></p>
      <table border="1">
        <xsl:for-each select="FFAtt">
          <tr>
            <th><xsl:value-of select="@NAME"/></th>
            <td>
              <xsl:for-each select="FFValue">
                <xsl:if test="position() &gt; 1">, </xsl:if>
                <xsl:value-of select="."/>
              </xsl:for-each>
            </td>
          </tr>
        </xsl:for-each>
      </table>
    </xsl:for-each>
  </xsl:template>

</xsl:stylesheet>
